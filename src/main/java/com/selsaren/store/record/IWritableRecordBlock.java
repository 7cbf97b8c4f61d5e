/*
 * Writable record block with capacity control, clearing, field-wise copying from a reader, and
 * write-start and write-complete calls that each take a row count.
 */
package com.selsaren.store.record;

import com.selsaren.chunk.IWritableTable;

public interface IWritableRecordBlock<RecordType extends IRecordReader>
		extends IRecordBlock<RecordType>, IWritableTable {

	public void ensureCapacity(int capacity);

	public int getCapacity();

	public void clear();

	public void copy(IRecordReader source, int[] sourceFields, int targetIndex, int[] targetFields);

	public void writeStarted(int rows);

	public void writeComplete(int rows);

	@Override
	public void write(final int mutatingIndex, final int fieldIndex, final Object value);
}
