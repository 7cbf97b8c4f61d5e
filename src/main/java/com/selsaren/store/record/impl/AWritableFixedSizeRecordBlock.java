/*
 * Adds writing to the fixed-size block. Each typed write goes to the field handler for that index.
 * Copying a whole byte record wraps setRecord between the writeStarted and writeComplete hooks.
 * The capacity is set at construction and never grows.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableByteRecordBlock;

/**
 * Abstract implementation for a {@link IWritableByteRecordBlock} with a fixed size.
 */
public abstract class AWritableFixedSizeRecordBlock extends AFixedSizeRecordBlock implements
		IWritableByteRecordBlock {

	protected AWritableFixedSizeRecordBlock(int capacity, IByteRecordFormat format) {
		super(capacity, format);
	}

	/**
	 * Constructor
	 * 
	 * @param capacity - number of records
	 * @param format - the format of the underlying records
	 * @param primitiveData - the byte array of primitive fields
	 * @param nulls - the byte array of null flags
	 * @param objectData - the array of object fields
	 */
	protected AWritableFixedSizeRecordBlock(int capacity, IByteRecordFormat format, byte[] primitiveData, byte[] nulls, Object[] objectData) {
		super(capacity, format, primitiveData, nulls, objectData);
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object o) {
		format.fieldHandlers[fieldIndex].write(this, recordIndex, o);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean b) {
		format.fieldHandlers[fieldIndex].writeBoolean(this, recordIndex, b);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double d) {
		format.fieldHandlers[fieldIndex].writeDouble(this, recordIndex, d);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float f) {
		format.fieldHandlers[fieldIndex].writeFloat(this, recordIndex, f);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int i) {
		format.fieldHandlers[fieldIndex].writeInt(this, recordIndex, i);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long l) {
		format.fieldHandlers[fieldIndex].writeLong(this, recordIndex, l);
	}

	@Override
	public void writeDefault(int recordIndex, int fieldIndex) {
		format.fieldHandlers[fieldIndex].writeDefault(this, recordIndex);
	}

	@Override
	public void ensureCapacity(int capacity) {
		// The block cannot grow: any request up to the current capacity does nothing, and a larger
		// one throws.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException("Cannot expand the capacity to " + capacity + ". The capacity is " + this.capacity);
		}
	}

	@Override
	public int getCapacity() {
		return capacity;
	}

	@Override
	public void copy(IByteRecord record, int recordIndex) {
		// writeStarted runs before any data is copied, so a subclass can reject or record the
		// index first; AppendOnlyRecordBlock rejects out-of-order indexes here.
		writeStarted(recordIndex);
		setRecord(recordIndex, record);
		writeComplete(recordIndex);
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
}
