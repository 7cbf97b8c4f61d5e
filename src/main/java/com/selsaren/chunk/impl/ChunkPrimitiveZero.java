/*
 * Represents a fixed-capacity chunk in which every position reads as zero and is never null,
 * without any per-position storage. Writes, fills and resets are silently ignored, and memory
 * usage is a constant on-heap figure. Only the capacity is serialized, so the no-argument
 * constructor followed by readExternal rebuilds an equivalent chunk.
 */
package com.selsaren.chunk.impl;

import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Chunk whose values are all zero.
 *
 */
public final class ChunkPrimitiveZero extends ChunkPrimitiveInteger implements Externalizable {
	protected int chunkSize;

	public ChunkPrimitiveZero() {
		// needed for externalizable
	}

	/**
	 * Capacity must be positive, so zero or negative sizes fail here. The no-argument constructor
	 * leaves chunkSize at 0 until readExternal sets it.
	 */
	public ChunkPrimitiveZero(int chunkSize) {
		if (chunkSize <= 0)
			throw new IllegalArgumentException("Chunk size: "+chunkSize);
		this.chunkSize = chunkSize;
	}

	@Override
	public int capacity() {
		return chunkSize;
	}

	@Override
	public boolean isNull(int p) {
		return false;
	}

	@Override
	public int getBoundary() {
		return 0;
	}

	@Override
	public int getOrder() {
		return 0;
	}

	@Override
	public int readInt(int p) {
		return 0;
	}

	/**
	 * The value is dropped, so a later readInt at any position still returns 0.
	 */
	@Override
	public void writeInt(int p, int v) {
		// nothing
	}

	@Override
	public void fill(int v) {
		// nothing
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
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The estimate is a fixed 24 bytes (16 + 8) whatever the capacity, since no per-position
		// data is held.
		long footprint = 16L;
		footprint += 8L;
		return footprint;
	}

	/**
	 * Left-pads the binary form of b with zeros to exactly 64 characters. For example, 5 gives
	 * "101" preceded by 61 zeros, while a negative value already yields all 64 bits.
	 */
	protected static String binaryString(long b) {
		String s = Long.toBinaryString(b);
		int len = s.length();
		StringBuffer b2 = new StringBuffer();
		if (s.length() <= 64) {
			for (int i = 0; i < 64 - len; i++) {
				b2.append('0');
			}
			b2.append(s);
			return b2.toString();
		} else {
			return s.substring(len - 64);
		}
	}

	/**
	 * Writes only chunkSize as a single int, which readExternal must read back in the same order.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// values to store:
		// - chunkSize
		out.writeInt(chunkSize);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// values to read:
		// - chunkSize
		chunkSize = in.readInt();
	}

}
