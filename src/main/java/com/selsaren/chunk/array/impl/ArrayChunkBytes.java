/*
 * Capacity is the byte array length, no position is ever null, and Externalizable writes the
 * length followed by the raw bytes, which readExternal reads back in full.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.impl.ChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Chunk storing unsigned integer values on one byte each.
 */
public final class ArrayChunkBytes extends ChunkPrimitiveInteger implements Externalizable {

	protected byte[] bytes;

	public ArrayChunkBytes() {
		super();
		// Nothing to do
	}

	public ArrayChunkBytes(int chunkSize) {
		super();
		this.bytes = new byte[chunkSize];
	}

	public ArrayChunkBytes(byte[] bytes) {
		super();
		// Wraps the given array without copying, so the caller's array and this chunk share
		// writes.
		this.bytes = bytes;
	}

	@Override
	public int capacity() {
		return this.bytes.length;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int readInt(int position) {
		// Masking turns a stored byte of -1 into 255.
		return 0xFF & this.bytes[position];
	}

	@Override
	public void writeInt(int position, int value) {
		// Keeps only the low 8 bits: writing 300 stores 44, and writing -1 reads back as 255.
		this.bytes[position] = (byte) value;
	}

	@Override
	public int getBoundary() {
		// 127 - (-128) gives 255, the largest readable value.
		return Byte.MAX_VALUE - Byte.MIN_VALUE;
	}

	@Override
	public int getOrder() {
		return Byte.SIZE;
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
		// A 100-byte chunk gives 16 + 32 + 100 = 148.
		long footprint = 16;
		{
			footprint += 32; // object shell + reference
			footprint += this.bytes.length;
		}
		return footprint;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(this.bytes.length);
		out.write(this.bytes);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		final int chunkSize = in.readInt();
		final byte[] bytes = new byte[chunkSize];
		in.readFully(bytes);
		this.bytes = bytes;
	}

}
