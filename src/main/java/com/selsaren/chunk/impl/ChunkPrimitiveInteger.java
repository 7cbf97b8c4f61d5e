/*
 * Builds every value-level operation of an integer chunk on readInt and writeInt, which subclasses
 * supply along with capacity. Object reads box the int, other numeric reads widen it, and add,
 * fill and transfer each loop over the two accessors.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IWritableTable;

/**
 *
 * IChunkInteger in which we can perform forward method, since int/Integer are primitive
 *
 */
public abstract class ChunkPrimitiveInteger extends AChunk<Integer> implements IChunkPrimitiveInteger {

	@Override
	public Integer read(int position) {
		// Always boxes a value, so no read here ever yields null.
		return readInt(position);
	}

	@Override
	public long readLong(int position) {
		return readInt(position);
	}

	@Override
	public float readFloat(int position) {
		// Widening to float rounds above 2^24: 16777217 reads as 16777216.0f.
		return readInt(position);
	}

	@Override
	public double readDouble(int position) {
		return readInt(position);
	}

	@Override
	public void write(int position, Object value) {
		// Unboxing a null value throws NullPointerException.
		writeInt(position, (Integer) value);
	}

	@Override
	public void addInt(int position, int addedValue) {
		// A read followed by a write, so concurrent adds can overwrite each other; overflow wraps,
		// so MAX_VALUE + 1 gives MIN_VALUE.
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void fill(int value) {
		final int capacity = capacity();
		for (int i = 0; i < capacity; i++) {
			writeInt(i, value);
		}
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// The pairs are read as (source, destination), two entries per row, with source rows read
		// through readInt.
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeInt(to, destinationColumn, this.readInt(from));
		}
	}

	@Override
	public boolean equals(int position, int value) {
		return readInt(position) == value;
	}

	@Override
	public final boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isDead() {
		return false;
	}

}
