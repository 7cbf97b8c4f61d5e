package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IWritableTable;

/**
 * Direct chunk of unsigned integers of a fixed bit width: the subclasses read and write the int
 * values, and every other access goes through them.
 */
public abstract class ADirectChunkPrimitiveInteger extends ADirectChunk<Integer> implements IChunkPrimitiveInteger {

	/**
	 * Allocates a block of zeros.
	 *
	 * @param size the size of the block in bytes
	 * @param allocator the allocator of the block
	 */
	protected ADirectChunkPrimitiveInteger(int size, INativeMemoryAllocator allocator) {
		super(size, allocator);
	}

	@Override
	public Integer read(int position) {
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		// A null value throws NullPointerException on unboxing.
		writeInt(position, (Integer) value);
	}

	@Override
	public void addInt(int position, int value) {
		// This is not atomic. The sum is not checked against the bit width, so the subclass's
		// writeInt decides what is kept.
		writeInt(position, readInt(position) + value);
	}

	@Override
	public void fill(int value) {
		final int capacity = capacity();
		for (int i = 0; i < capacity; i++) {
			writeInt(i, value);
		}
	}

	@Override
	public boolean equals(int position, int value) {
		return readInt(position) == value;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds numRows (from, to) pairs, so it needs 2 * numRows entries. Values go
		// through readInt and writeInt without boxing.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeInt(to, destinationColumn, readInt(from));
		}
	}

}
