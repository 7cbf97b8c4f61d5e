package com.selsaren.store.query;

/**
 * Interface that allows to convert a cursor into an object
 *
 * @param <T> the type to convert into
 */
public interface ICursorConverter<T> {

	/**
	 * Convert the current position of the cursor into an object
	 *
	 * @param cursor the cursor to convert
	 * @return an object of type T
	 */
	public T mapRow(ICursor cursor);

}
