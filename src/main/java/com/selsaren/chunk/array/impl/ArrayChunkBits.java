/*
 * Stores integer values of one bit each, packing 64 positions into every long of the data array.
 * Position p lives in word p / 64 at bit p % 64, which both reads and writes compute with shifts
 * and masks. Nothing is null or off-heap, and Externalizable writes the size followed by the raw
 * words.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.impl.ChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public final class ArrayChunkBits extends ChunkPrimitiveInteger implements Externalizable {

	protected long[] data;
	protected int chunkSize;

	public ArrayChunkBits() {
		super();
		// Nothing to do
	}

	public ArrayChunkBits(int chunkSize) {
		super();
		final int length = computeArrayLength(chunkSize);
		this.data = new long[length];
		this.chunkSize = chunkSize;
	}

	/**
	 * For 128 the shift gives 2 and 2 << 6 equals 128, so no extra word is added.
	 */
	protected static int computeArrayLength(int chunkSize) {
		// Exploits natural rounding down of integer division. If chunkSize is 65, we need to store two longs.
		int length = chunkSize >>> 6;
		if (length << 6 != chunkSize) {
			// We have a remainder, we need to reserve one more long.
			length++;
		}
		return length;
	}

	@Override
	public int capacity() {
		return this.chunkSize;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int getBoundary() {
		return 1;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	/**
	 * Position 70 reads word 1, bit 6.
	 */
	@Override
	public int readInt(int position) {
		final int pos = position >>> 6; // -> / 64
		final int shift = position & 63; // 2^6 - 1
		final long bucket = this.data[pos];
		return (int) ((bucket >>> shift) & 1L);
	}

	/**
	 * Clears the target bit, then ORs in the value shifted to it; value must be 0 or 1, since
	 * other bits of a larger value would land on neighbouring positions.
	 */
	@Override
	public void writeInt(int position, int value) {
		final int pos = position >>> 6; // -> / 64
		final int shift = position & 63; // 2^6 - 1
		final long mask = ~(1L << shift);
		final long bit = ((long) value) << shift;
		this.data[pos] = (this.data[pos] & mask) | bit;
	}

	/**
	 * Any nonzero value sets every bit, including unused bits past chunkSize in the last word.
	 */
	@Override
	public void fill(int value) {
		if (value == 0) {
			Arrays.fill(this.data, 0L);
		} else {
			Arrays.fill(data, -1L);
		}
	}

	@Override
	public void reset() {
		// Nothing to do
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// For a data array of two words this gives 16 + 24 + 8 + 16 = 64.
		long footprint = 16;
		{
			footprint += 24;
			footprint += 8 + 8 * this.data.length;
		}
		return footprint;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.chunkSize);
		for (int i = 0; i < this.data.length; i++) {
			out.writeLong(this.data[i]);
		}
	}

	/**
	 * The word count is recomputed from the stored size, so the stream must hold exactly as many
	 * longs as writeExternal wrote for it.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkSize = in.readInt();
		final int length = computeArrayLength(this.chunkSize);
		this.data = new long[length];
		for (int i = 0; i < length; i++) {
			this.data[i] = in.readLong();
		}
	}

}
