package com.selsaren.index;

/**
 * Writable version of {@link IIntegerArray}
 */
public interface IWritableIntegerArray extends IIntegerArray {

	/**
	 * @param key
	 * @param value
	 */
	public void set(final int key, final int value);
}
