package com.selsaren.store.record;

/**
 * Interface for writable record set supporting "in place" writes.
 * 
 *
 */
public interface IInPlaceWritableRecordSet extends IWritableRecordSet {

	/**
	 * Callers should test this before writing the current row in place.
	 */
	public boolean isInPlaceWriteCurrentRowSupported();

}
