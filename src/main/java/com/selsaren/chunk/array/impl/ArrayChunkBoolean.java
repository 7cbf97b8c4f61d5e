/*
 * Stores booleans as single bits, reusing the bit-array helpers of ArrayChunkNullable: writing
 * true marks a position not-null, writing false marks it null, and reading returns whether the
 * position is not null. Fill, reset and equality work on that same encoding, and transfer copies
 * each mapped value as a boolean.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Serializable;
import java.util.Arrays;

public class ArrayChunkBoolean extends AChunk<Boolean> implements IChunkBoolean, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	protected final long[] data;

	public ArrayChunkBoolean(int size) {
		super();
		this.data = ArrayChunkNullable.createNullable(size);
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public int capacity() {
		// Counts 64 positions per long, so capacity is a multiple of 64; two words give 128.
		return this.data.length << 6;
	}

	@Override
	public Boolean read(int position) {
		return readBoolean(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return ArrayChunkNullable.isNull(data, position) == false;
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		if (value) {
			ArrayChunkNullable.setNotNull(data, position);
		} else {
			ArrayChunkNullable.setNull(data, position);
		}
	}

	@Override
	public void write(int position, Object value) {
		// A null value fails on unboxing with a NullPointerException.
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public void reset() {
		// Zeroes every word, the same state fill(false) produces.
		Arrays.fill(this.data, 0L);
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isNull(int position) {
		// Never reports null, because the helper's null bits encode the value false here.
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping holds interleaved pairs, so it needs 2 * numRows entries; {3, 0, 5, 1} with
		// numRows 2 copies row 3 to destination row 0 and row 5 to row 1.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.writeBoolean(to, destinationColumn, readBoolean(from));
		}
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		long footprint;
		// Two words give 40 + 16 = 56.
		footprint = 8 + 32; // object shell + array header
		footprint += 8 * this.data.length;
		return footprint;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Primitive accessors
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void fill(boolean value) {
		if (value) {
			Arrays.fill(this.data, -1L);
		} else {
			Arrays.fill(this.data, 0L);
		}
	}

	@Override
	public boolean equals(int position, boolean value) {
		return value == readBoolean(position);
	}

}
