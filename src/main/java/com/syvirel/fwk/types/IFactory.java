package com.syvirel.fwk.types;

/**
 * Creates objects of a type.
 *
 * @param <T> the type of the created objects
 */
public interface IFactory<T> {

	/**
	 * @param args the arguments of the creation
	 * @return a new object
	 */
	T create(Object... args);

}
