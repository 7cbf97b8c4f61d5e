package com.syvirel.fwk;

/**
 * A named property that reads, and may write, a value on target objects.
 */
public interface IProperty {

	/**
	 * @return the name of the property
	 */
	String getName();

	/**
	 * @param target the object to read
	 * @return the value of the property on the target
	 */
	Object getValue(Object target);

	/**
	 * @param target the object to write
	 * @param value the new value of the property on the target
	 */
	void setValue(Object target, Object value);

}
