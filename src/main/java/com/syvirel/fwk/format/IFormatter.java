package com.syvirel.fwk.format;

/**
 * Formats values into text.
 */
public interface IFormatter {

	/**
	 * @param value a value
	 * @return the text of the value
	 */
	String format(Object value);

}
