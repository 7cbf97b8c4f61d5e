package com.selsaren.store.record.impl;

import com.selsaren.chunk.IWritableArray;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;

import lombok.SneakyThrows;

/**
 * An {@link IWritableArray} and {@link IRecordReader} that allow to lazily copy an initial array, but only copying when
 * trying to write the array (using any of the methods in {@link IWritableArray}).
 * 
 * This class is useful when multiple updated tuples or records are built from the same initial tuple/record : as such
 * {@link #hasWrittenSomething()} will return <code>false</code> while only read operation are performed.
 * 
 * Note that this implementation is not thread-safe.
 * 
 */
public class CopyOnWriteWritableArray implements IWritableArray, IRecordReader {

	/** Initial reader. */
	protected final IRecordReader initialRecord;

	/** Copied values */
	protected IWritableRecord outputRecord;

	/**
	 * Constructor.
	 * 
	 * @param initialRecord the initial record to read from.
	 */
	public CopyOnWriteWritableArray(IRecordReader initialRecord) {
		// Starts with no copy; all reads go to the initial record until the first write.
		super();
		this.initialRecord = initialRecord;
		this.outputRecord = null;
	}

	/**
	 * @return <code>true</code> if a write will NOT create a copy of the original array, or <code>false</code> if it
	 *         will proceed to the copy.
	 */
	public boolean hasWrittenSomething() {
		return this.outputRecord != null;
	}

	/**
	 * Ensure that the copy of the initial array exists (proceed to the copy if necessary).
	 */
	protected void ensureOutputRecordExists() {
		// The copy is made only once, so later writes accumulate on the same copy.
		if (this.outputRecord != null) {
			// Already built, nothing to do
			return;
		} else {
			// The copy is taken from the initial record at the time of the first write, so any
			// changes to the initial record after that point are no longer seen.
			this.outputRecord = Records.copy(this.initialRecord);
		}
	}

	/**
	 * @return the record to read from : initial record if never written, output record otherwise.
	 */
	protected IRecordReader findRecordToRead() {
		// After the first write every read must come from the copy, or the reads would miss the
		// values already written.
		if (this.outputRecord != null) {
			return this.outputRecord;
		} else {
			return this.initialRecord;
		}
	}

	// Write methods

	/**
	 * @see com.selsaren.chunk.IWritableArray#write(int, java.lang.Object)
	 */
	@Override
	public void write(int position, Object value) {
		// The copy must exist before writing so the initial record is never modified.
		ensureOutputRecordExists();
		this.outputRecord.write(position, value);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#writeBoolean(int, boolean)
	 */
	@Override
	public void writeBoolean(int position, boolean value) {
		ensureOutputRecordExists();
		this.outputRecord.writeBoolean(position, value);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#writeInt(int, int)
	 */
	@Override
	public void writeInt(int position, int value) {
		ensureOutputRecordExists();
		this.outputRecord.writeInt(position, value);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#writeLong(int, long)
	 */
	@Override
	public void writeLong(int position, long value) {
		ensureOutputRecordExists();
		this.outputRecord.writeLong(position, value);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#writeDouble(int, double)
	 */
	@Override
	public void writeDouble(int position, double value) {
		ensureOutputRecordExists();
		this.outputRecord.writeDouble(position, value);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#writeFloat(int, float)
	 */
	@Override
	public void writeFloat(int position, float value) {
		ensureOutputRecordExists();
		this.outputRecord.writeFloat(position, value);
	}

	// Add methods

	/**
	 * @see com.selsaren.chunk.IWritableArray#addLong(int, long)
	 */
	@Override
	public void addLong(int position, long addedValue) {
		// Additions also go through the copy, so they apply to the copied value rather than to the
		// initial record.
		ensureOutputRecordExists();
		this.outputRecord.addLong(position, addedValue);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#addInt(int, int)
	 */
	@Override
	public void addInt(int position, int addedValue) {
		ensureOutputRecordExists();
		this.outputRecord.addInt(position, addedValue);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#addDouble(int, double)
	 */
	@Override
	public void addDouble(int position, double addedValue) {
		ensureOutputRecordExists();
		this.outputRecord.addDouble(position, addedValue);
	}

	/**
	 * @see com.selsaren.chunk.IWritableArray#addFloat(int, float)
	 */
	@Override
	public void addFloat(int position, float addedValue) {
		ensureOutputRecordExists();
		this.outputRecord.addFloat(position, addedValue);
	}

	// Read methods (delegates to either initial or output array, depending on the write history)

	/**
	 * @see com.selsaren.chunk.IArray#isNull(int)
	 */
	@Override
	public boolean isNull(int position) {
		return findRecordToRead().isNull(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#read(int)
	 */
	@Override
	public Object read(int position) {
		return findRecordToRead().read(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readBoolean(int)
	 */
	@Override
	public boolean readBoolean(int position) {
		return findRecordToRead().readBoolean(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readInt(int)
	 */
	@Override
	public int readInt(int position) {
		return findRecordToRead().readInt(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readLong(int)
	 */
	@Override
	public long readLong(int position) {
		return findRecordToRead().readLong(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readDouble(int)
	 */
	@Override
	public double readDouble(int position) {
		return findRecordToRead().readDouble(position);
	}

	/**
	 * @see com.selsaren.chunk.IArray#readFloat(int)
	 */
	@Override
	public float readFloat(int position) {
		return findRecordToRead().readFloat(position);
	}

	/**
	 * @see com.selsaren.store.record.IRecordReader#clone()
	 */
	@Override
	@SneakyThrows
	public IRecord clone() {
		// Before any write this clones the initial record, afterwards the copy.
		return findRecordToRead().clone();
	}

	/**
	 * @see com.selsaren.store.record.IRecordReader#getFormat()
	 */
	@Override
	public IRecordFormat getFormat() {
		return findRecordToRead().getFormat();
	}

	/**
	 * @see com.selsaren.store.record.IRecordReader#transfer(java.lang.Object[])
	 */
	@Override
	public void transfer(Object[] tuple) {
		findRecordToRead().transfer(tuple);
	}

	/**
	 * @see com.selsaren.store.record.IRecordReader#transfer(com.selsaren.store.record.IRecordAcceptor)
	 */
	@Override
	public void transfer(IRecordAcceptor acceptor) {
		findRecordToRead().transfer(acceptor);
	}

	/**
	 * @see com.selsaren.store.record.IRecordReader#readHashCode(int)
	 */
	@Override
	public int readHashCode(int fieldIndex) {
		return findRecordToRead().readHashCode(fieldIndex);
	}

	/**
	 * @see com.selsaren.chunk.IReadableArray#read(java.lang.String)
	 */
	@Override
	public Object read(String fieldName) {
		return findRecordToRead().read(fieldName);
	}

	/**
	 * @see com.selsaren.chunk.IChunk#getMemoryStatistic()
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Before any write no memory is owned, so a zero footprint is reported.
		if (this.outputRecord != null) {
			return this.outputRecord.getMemoryStatistic();
		} else {
			return new MemoryStatisticBuilder().withMemoryFootPrint(0L, 0L).withCreatorClass(this.getClass()).build();
		}
	}
}
