/*
 * Holds a fixed number of records, each written in at construction through setRecord. The record
 * format is taken from the first record given, so every record is expected to share it. An empty
 * input gives size zero and a null format.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;

import java.util.Collection;

/**
 * Fixed size, immutable list of records.
 */
public class ImmutableRecordList extends AFixedSizeRecordBlock {
	/**
	 * Creates an empty list if record is {@code null}.
	 */
	public ImmutableRecordList(IByteRecord record) {
		super(record == null ? 0 : 1, record == null ? null : (RecordFormat) record.getFormat());
		if (record != null) {
			setRecord(0, record);
		}
	}

	public ImmutableRecordList(Collection<IByteRecord> records) {
		// For a collection, positions follow its iterator order.
		super(records.size(), records.size() == 0 ? null : (RecordFormat) records.iterator().next().getFormat());
		int position = 0;
		for(IByteRecord r: records){
			setRecord(position++, r);
		}
	}

	/**
	 * Creates a new immutable record list with the given records.
	 */
	public ImmutableRecordList(IByteRecord[] records) {
		super(records.length, records.length == 0 ? null : (RecordFormat) records[0].getFormat());
		for (int i = 0; i < capacity; i++) {
			setRecord(i, records[i]);
		}
	}

	public ImmutableRecordList(int size, RecordFormat format, byte[] primitiveData, byte[] nulls, Object[] objectData) {
		super(size, format, primitiveData, nulls, objectData);
	}

	@Override
	protected boolean hasRecord(int position) {
		// Positions from zero up to capacity hold records; nothing is added after construction.
		return position < capacity;
	}

	@Override
	public int size() {
		return capacity;
	}

	@Override
	public boolean isImmutable() {
		return true;
	}

	/**
	 * Nothing to do, since the list always reports itself immutable.
	 */
	@Override
	public void markImmutable() {
	}
}
