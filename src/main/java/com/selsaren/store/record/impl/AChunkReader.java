/*
 * Reads one record at a time, column by column, from an array of chunks that holds one chunk per
 * field position. setRow turns a logical row into a physical row through the subclass's
 * getPhysicalRow and stores it. Every typed read then asks the chunk at the requested position for
 * that stored row, so setRow must be called before any read. Copying and transfer are handed to
 * the shared Records helpers.
 */
package com.selsaren.store.record.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;

public abstract class AChunkReader extends ARecordReader implements IRecordSet.IRecordSetReader {

	/** The format of the records */
	protected final IRecordFormat recordFormat;
	/** For each index of the store, the corresponding chunk of data */
	protected final IChunk<?>[] underlyingChunks;
	/** The index to read in all the chunks */
	protected int physicalRow;

	public AChunkReader(final IRecordFormat recordFormat, IChunk<?>[] chunks) {
		this.recordFormat = recordFormat;
		this.underlyingChunks = chunks;
	}

	/**
	 * Maps a logical row to the index used in every chunk; subclasses decide how.
	 */
	protected abstract int getPhysicalRow(int pos);

	@Override
	public void setRow(int row) {
		// The translated row is kept so that each later read uses it without mapping the row
		// again.
		physicalRow = getPhysicalRow(row);
	}

	@Override
	public IRecordFormat getFormat() {
		return recordFormat;
	}

	@Override
	public boolean isNull(int position) {
		// position indexes underlyingChunks directly, so it must lie within the chunk array.
		return underlyingChunks[position].isNull(physicalRow);
	}

	@Override
	public Object read(int position) {
		return underlyingChunks[position].read(physicalRow);
	}

	@Override
	public boolean readBoolean(int position) {
		return underlyingChunks[position].readBoolean(physicalRow);
	}

	@Override
	public int readInt(int position) {
		return underlyingChunks[position].readInt(physicalRow);
	}

	@Override
	public long readLong(int position) {
		return underlyingChunks[position].readLong(physicalRow);
	}

	@Override
	public double readDouble(int position) {
		return underlyingChunks[position].readDouble(physicalRow);
	}

	@Override
	public float readFloat(int position) {
		return underlyingChunks[position].readFloat(physicalRow);
	}

	@Override
	public IRecord clone() {
		return Records.copy(this);
	}

	@Override
	public void transfer(Object[] tuple) {
		Records.transfer(this, tuple);
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		Records.transfer(this, acceptor);
	}

	@Override
	public int readHashCode(int fieldIndex) {
		throw new UnsupportedOperationException();
	}
}
