/*
 * Presents one int value repeated at every position up to a fixed capacity, without storing
 * per-position data. Reads ignore the position, and transfer writes the value into the destination
 * column for each mapped row. Plain writes only assert that the value matches, while addInt and
 * fill throw.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;

/**
 * Single element repeated int chunk.
 * Does not support any write operation.
 * 
 */
public class ChunkSingleInteger extends AChunk<Integer> implements IChunkInteger {
	protected final int value;
	protected final int chunkSize;

	/**
	 * chunkSize is not validated here, unlike the zero chunk, so capacity returns whatever is
	 * passed.
	 */
	public ChunkSingleInteger(int chunkSize, int value) {
		this.value = value;
		this.chunkSize = chunkSize;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		return chunkSize;
	}

	@Override
	public Integer read(int p) {
		return value;
	}

	@Override
	public int readInt(int p) {
		return value;
	}

	/**
	 * rowsMapping holds pairs of (source row, destination row) at indices 2i and 2i+1. Only the
	 * destination half is read, because every source row holds the same value. For example,
	 * numRows 2 with {7, 0, 9, 1} writes the value to destination rows 0 and 1.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int value = this.value;
		for (int i = 0; i < numRows; i++) {
			int to = rowsMapping[(i << 1) + 1];
			destination.writeInt(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {
		// nothing
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed 20-byte on-heap estimate that does not depend on chunkSize.
		return 20L;
	}

	@Override
	public boolean isNull(int p) {
		return false;
	}

	/**
	 * The comparison uses only the single value, so the result is identical for every p.
	 */
	@Override
	public boolean equals(int p, int v) {
		return value == v;
	}

	@Override
	public void write(int p, Object v) {
		assert v != null && v.equals(value);
	}

	/**
	 * This accepts only the held value. With assertions enabled, a different value fails;
	 * otherwise the call has no effect at all.
	 */
	@Override
	public void writeInt(int p, int v) {
		assert v == value;
	}

	@Override
	public void addInt(int p, int v) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	@Override
	public void fill(int v) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

}
