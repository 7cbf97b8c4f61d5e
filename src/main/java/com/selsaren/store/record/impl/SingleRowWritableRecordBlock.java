package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.util.Collections;
import java.util.Iterator;

/**
 * Writable block of exactly one record, row 0, created with the block and reused by every write.
 */
public class SingleRowWritableRecordBlock extends ARecordBlock<IRecordReader> implements IWritableRecordBlock<IRecordReader> {

	/** The format of the record */
	protected final IRecordFormat format;

	/** The record of the block */
	protected final IWritableRecord record;

	/**
	 * Constructor
	 *
	 * @param format the format of the record
	 */
	public SingleRowWritableRecordBlock(IRecordFormat format) {
		this.format = format;
		// This is the only record of the block. Every write, clear and copy overwrites it, so
		// nothing is ever appended.
		this.record = format.newRecord();
	}

	/**
	 * @return the record of the block, which later writes change
	 */
	public IWritableRecord getRecord() {
		return record;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	@Override
	public Iterator<IRecordReader> iterator() {
		// The iterator yields the live record, not a snapshot, so later writes show through a
		// reader already handed out.
		return Collections.<IRecordReader> singletonList(record).iterator();
	}

	/**
	 * The capacity is one record.
	 */
	@Override
	public void ensureCapacity(int capacity) {
		// Asking for a capacity of 0 or 1 does nothing.
		if (capacity > 1) {
			throw new IllegalArgumentException("Cannot expand the capacity to " + capacity + ". The capacity is 1");
		}
	}

	@Override
	public int getCapacity() {
		return 1;
	}

	/**
	 * Writes the default value of every field in the record.
	 */
	@Override
	public void clear() {
		for (int f = 0; f < format.getFieldCount(); ++f) {
			// After clear the block still holds one row, filled with the defaults of the format
			// rather than nulls.
			format.writeDefault(record, f);
		}
	}

	@Override
	public void copy(IRecordReader source, int[] sourceFields, int targetIndex, int[] targetFields) {
		// This check runs only with assertions enabled. Otherwise any index writes the single
		// record. Fields are paired by position, so targetFields must be at least as long as
		// sourceFields.
		assert targetIndex == 0;
		for (int i = 0; i < sourceFields.length; i++) {
			Records.copy(source, record, sourceFields[i], targetFields[i]);
		}
	}

	/** The record is written in place, nothing to prepare. */
	@Override
	public void writeStarted(int rows) {
	}

	/** The record is written in place, nothing to complete. */
	@Override
	public void writeComplete(int rows) {
	}

	@Override
	public void write(int row, int column, Object datum) {
		// The row argument is ignored here and in every read and write below: all of them go to
		// the one record.
		record.write(column, datum);
	}

	@Override
	public void writeBoolean(int row, int column, boolean datum) {
		record.writeBoolean(column, datum);
	}

	@Override
	public void writeInt(int row, int column, int datum) {
		record.writeInt(column, datum);
	}

	@Override
	public void writeLong(int row, int column, long datum) {
		record.writeLong(column, datum);
	}

	@Override
	public void writeDouble(int row, int column, double datum) {
		record.writeDouble(column, datum);
	}

	@Override
	public void writeFloat(int row, int column, float datum) {
		record.writeFloat(column, datum);
	}

	@Override
	public boolean isNull(int row, int column) {
		return record.isNull(column);
	}

	@Override
	public Object read(int row, int column) {
		return record.read(column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return record.readBoolean(column);
	}

	@Override
	public int readInt(int row, int column) {
		return record.readInt(column);
	}

	@Override
	public long readLong(int row, int column) {
		return record.readLong(column);
	}

	@Override
	public double readDouble(int row, int column) {
		return record.readDouble(column);
	}

	@Override
	public float readFloat(int row, int column) {
		return record.readFloat(column);
	}

}
