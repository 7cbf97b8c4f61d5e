/*
 * Forwards reads and writes to another writable block after adding a settable offset to each
 * record index, so writer code that indexes from zero lands in a later region. The offset starts
 * at zero and is read on every call, so setOffset moves where later calls go. Capacity is reported
 * and requested relative to the offset. clear, iterator and the record format act on the whole
 * wrapped block.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Iterator;

/**
 * Simple offsetting decorator. Just shifts row indexes on the inner IWritableRecordBlock.
 */
public class OffsetRecordBlock<RecordType extends IRecordReader> extends ARecordBlock<RecordType> implements IWritableRecordBlock<RecordType> {

	protected final IWritableRecordBlock<RecordType> underlying;

	/**
	 * Not final, so one wrapper can be repositioned between writes instead of being rebuilt.
	 */
	protected int offset;

	public OffsetRecordBlock(IWritableRecordBlock<RecordType> underlying) {
		this.underlying = underlying;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public int size() {
		// Always throws; callers can use getCapacity for bounds.
		throw new UnsupportedOperationException("Size is not very well defined in this case ...");
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return underlying.getRecordFormat();
	}

	@Override
	public Iterator<RecordType> iterator() {
		// Iterates every wrapped record from the start, ignoring the offset.
		return underlying.iterator();
	}

	@Override
	public void ensureCapacity(int capacity) {
		// Example: with offset 10, ensureCapacity(5) asks the wrapped block for 15 rows so that
		// view rows 0 to 4 fit.
		this.underlying.ensureCapacity(capacity + this.offset);
	}

	@Override
	public int getCapacity() {
		// Example: a wrapped capacity of 100 with offset 10 reports 90.
		return this.underlying.getCapacity() - this.offset;
	}

	@Override
	public void clear() {
		// Clears the whole wrapped block, not only the rows from the offset on.
		underlying.clear();
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		// Only the target row is shifted; both field index arrays pass through unchanged.
		this.underlying.copy(sourceRecord, sourceFields, recordIndex + offset, toFields);
	}

	@Override
	public void writeStarted(int recordIndex) {
		// writeStarted and writeComplete shift by the same offset, so they bracket the same
		// underlying row as the writes made between them.
		this.underlying.writeStarted(recordIndex + this.offset);
	}

	@Override
	public void writeComplete(int recordIndex) {
		this.underlying.writeComplete(recordIndex + this.offset);
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object value) {
		// Example: offset 10 makes write(3, f, v) store into underlying row 13.
		this.underlying.write(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int value) {
		this.underlying.writeInt(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double value) {
		this.underlying.writeDouble(recordIndex + this.offset, fieldIndex, value);

	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean value) {
		this.underlying.writeBoolean(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long value) {
		this.underlying.writeLong(recordIndex + this.offset, fieldIndex, value);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float value) {
		this.underlying.writeFloat(recordIndex + this.offset, fieldIndex, value);

	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return this.underlying.isNull(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		// Reads shift by the same offset as writes, so a value written at row r reads back at row
		// r.
		return this.underlying.read(recordIndex + this.offset, fieldIndex);
	}


	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return this.underlying.readBoolean(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return this.underlying.readInt(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return this.underlying.readLong(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return this.underlying.readDouble(recordIndex + this.offset, fieldIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return this.underlying.readFloat(recordIndex + this.offset, fieldIndex);
	}
}
