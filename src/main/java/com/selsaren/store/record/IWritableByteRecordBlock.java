/*
 * Writable byte record block that can copy a byte record or write default values at an index.
 */
package com.selsaren.store.record;

public interface IWritableByteRecordBlock
extends IByteRecordBlock, IWritableRecordBlock<IByteRecord> {

	public void writeDefault(final int blockIndex, final int index);

	public void copy(IByteRecord source, int index);
}
