package com.syvirel.fwk.format;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Parses text into values of one type; a plugin value whose key names the type, as the parser
 * names of the literal types do (e.g. "int", "date[dd/MM/yyyy]", "double[]").
 *
 * @param <T> the type of the values
 */
public interface IParser<T> extends IPluginValue {

	/**
	 * @param text the text to parse
	 * @return the value of the text
	 */
	T parse(CharSequence text);

}
