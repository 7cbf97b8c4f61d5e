/*
 * Stores the records of a block as a list of writable records that share one record format, and
 * answers each block-level read or write by delegating it to the record at recordIndex. A slot
 * exists only once a record sits in the list, so callers must grow the block through
 * ensureCapacity (or pass a filled list) before reading or writing an index. Capacity and size are
 * both the list size, and the writeStarted/writeComplete hooks do nothing. Iteration exposes the
 * same records as readers.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of {@link IWritableRecordBlock}, built on a {@link List} of {@link IWritableRecord}'s.
 */
public class RecordBlock extends ARecordBlock<IRecordReader> implements IWritableRecordBlock<IRecordReader> {

	protected final List<IWritableRecord> records;

	protected final IRecordFormat recordFormat;

	/**
	 * Initialize record block with an empty list.
	 */
	public RecordBlock(IRecordFormat recordFormat) {
		this.recordFormat = recordFormat;
		this.records = new ArrayList<>();
	}

	/**
	 * Initialize record block with the given list of records.
	 */
	public RecordBlock(IRecordFormat recordFormat, List<IWritableRecord> records) {
		this.recordFormat = recordFormat;
		// The given list is stored by reference, so later changes made by the caller or by this
		// block are seen by both.
		this.records = records;
	}

	/**
	 * Initialize record block with the given capacity.
	 */
	public RecordBlock(IRecordFormat recordFormat, int capacity) {
		this.recordFormat = recordFormat;
		// The initial capacity only reserves list room; the size stays 0, so getCapacity returns 0
		// and every index is out of range until ensureCapacity adds records.
		this.records = new ArrayList<>(capacity);
	}

	public IWritableRecord swap(int recordIndex, IWritableRecord record) {
		// Replaces the record at an existing index and returns the record it held, as List.set
		// does; the list size does not change.
		return records.set(recordIndex, record);
	}

	@Override
	public int size() {
		return this.records.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	@Override
	public void ensureCapacity(int capacity) {
		IRecordFormat recordFormat = this.recordFormat;
		List<IWritableRecord> records = this.records;
		// Starts at the current size so that only missing slots get a new record. For example,
		// size 3 and capacity 5 append two records at indices 3 and 4. A capacity at or below the
		// size adds nothing, and the list never shrinks.
		for (int i = records.size(); i < capacity; i++) {
			records.add(recordFormat.newRecord());
		}
	}

	@Override
	public int getCapacity() {
		// Every slot holds a record, so capacity and size are the same number here.
		return this.records.size();
	}

	@Override
	public void clear() {
		// Drops every record, so capacity also falls to 0 and the next ensureCapacity creates new
		// records.
		this.records.clear();
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		// The assert runs only with assertions enabled. Otherwise a longer sourceFields makes
		// toFields[i] throw, and a shorter one leaves the extra toFields unused.
		assert sourceFields.length == toFields.length;

		final int numFields = sourceFields.length;

		final IWritableRecord toRecord = this.records.get(recordIndex);
		for (int i = 0; i < numFields; i++) {
			// Pair i copies field sourceFields[i] of the source into field toFields[i] of the
			// target.
			Records.copy(sourceRecord, toRecord, sourceFields[i], toFields[i]);
		}
	}

	@Override
	public void writeStarted(final int recordIndex) {
		// not needed
	}

	@Override
	public void writeComplete(final int recordIndex) {
		// not needed
	}

	@Override
	public void write(final int recordIndex, final int fieldIndex, final Object value) {
		this.records.get(recordIndex).write(fieldIndex, value);
	}

	@Override
	public void writeInt(final int recordIndex, final int fieldIndex, final int value) {
		this.records.get(recordIndex).writeInt(fieldIndex, value);
	}

	@Override
	public void writeDouble(final int recordIndex, final int fieldIndex, final double value) {
		this.records.get(recordIndex).writeDouble(fieldIndex, value);
	}

	@Override
	public void writeBoolean(final int recordIndex, final int fieldIndex, final boolean value) {
		this.records.get(recordIndex).writeBoolean(fieldIndex, value);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long value) {
		this.records.get(recordIndex).writeLong(fieldIndex, value);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float value) {
		this.records.get(recordIndex).writeFloat(fieldIndex, value);
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return this.records.get(recordIndex).isNull(fieldIndex);
	}

	@Override
	public Object read(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).read(fieldIndex);
	}

	@Override
	public boolean readBoolean(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readBoolean(fieldIndex);
	}

	@Override
	public int readInt(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readInt(fieldIndex);
	}

	@Override
	public long readLong(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readLong(fieldIndex);
	}

	@Override
	public double readDouble(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readDouble(fieldIndex);
	}

	@Override
	public float readFloat(final int recordIndex, final int fieldIndex) {
		return this.records.get(recordIndex).readFloat(fieldIndex);
	}

	public IRecordReader getRecord(int position) {
		return this.records.get(position);
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// wrap the iterator, because 'records' are stored as 'IWritableRecord'
		final Iterator<IWritableRecord> baseIt = this.records.iterator();
		// The wrapper exists because an Iterator<IWritableRecord> cannot be returned as an
		// Iterator<IRecordReader> under generics. Its remove also removes from the backing list,
		// which shrinks both size and capacity.
		return new Iterator<IRecordReader>() {
			@Override
			public boolean hasNext() {
				return baseIt.hasNext();
			}
			@Override
			public IRecordReader next() {
				return baseIt.next();
			}
			@Override
			public void remove() {
				baseIt.remove();
			}
		};
	}
}
