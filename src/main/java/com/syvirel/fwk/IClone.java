package com.syvirel.fwk;

/**
 * An object that can be cloned, with the clone typed.
 *
 * @param <T> the type of the clone
 */
public interface IClone<T> extends Cloneable {

	/**
	 * @return a copy of this object
	 */
	T clone();

}
