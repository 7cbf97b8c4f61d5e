/*
 * Writable record with a settable row index and cloneInPlace.
 */
package com.selsaren.store.record;

public interface IWritableRecordSet extends IWritableRecord {
	public void setRow(final int index);

	public IRecordReader cloneInPlace();
}
