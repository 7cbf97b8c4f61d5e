/*
 * Fills a fixed-size block strictly in order. recordsCount is both the number of filled slots and
 * the only index writeStarted accepts, as long as it stays below capacity. hasRecord and size both
 * use this count.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordFormat;

public class AppendOnlyRecordBlock extends AWritableFixedSizeRecordBlock {

	protected int recordsCount = 0;

	public AppendOnlyRecordBlock(int capacity, IByteRecordFormat format) {
		super(capacity, format);
	}

	@Override
	protected boolean hasRecord(int position) {
		return position < recordsCount;
	}

	@Override
	public void writeStarted(int recordIndex) {
		// Order is checked first: with 3 records stored, only index 3 is accepted.
		if (recordIndex != recordsCount) {
			throw new IllegalArgumentException("This is an append-only Cannot add a record at index " + recordIndex + ". Max capacity is " + capacity);
		}
		if (recordIndex >= capacity) {
			throw new IllegalArgumentException("Cannot add a record at index " + recordIndex + ". Max capacity is " + capacity);
		}
		// The count rises before setRecord copies the data.
		recordsCount++;
	}

	@Override
	public void writeComplete(int recordIndex) {
		// nothing
	}

	public void append(IByteRecord record) {
		// Always writes at the next free slot, so writeStarted's checks pass until the block is
		// full.
		copy(record, recordsCount);
	}

	@Override
	public int size() {
		return recordsCount;
	}
}
