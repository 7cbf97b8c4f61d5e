/*
 * Iterable table of records, typed by a reader parameter, with a size, a record format and an
 * immutability flag.
 */
package com.selsaren.store.record;

import com.selsaren.chunk.ITable;

public interface IRecordBlock<RecordType extends IRecordReader>
extends ITable, Iterable<RecordType> {

	int size();

	/**
	 * Returns the {@link IRecordFormat} reference
	 *
	 * @return the format
	 */
	public IRecordFormat getRecordFormat();

	@Override
	public boolean equals(Object o);

	@Override
	public int hashCode();

	boolean isImmutable();

	/**
	 * No method here undoes this mark.
	 */
	void markImmutable();
}
