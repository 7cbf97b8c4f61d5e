/*
 * Packs integers of 0 to 3 into an int array at 2 bits each, 16 values per int. Writes keep only
 * the low 2 bits of a value. No position is ever null, reset changes nothing, and externalization
 * writes the size followed by the packed ints.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.impl.ChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A {@link ChunkPrimitiveInteger} with int values and 2 bits per value.
 */
public final class ArrayChunkQuad extends ChunkPrimitiveInteger implements Externalizable {

	protected int[] data;
	protected int chunkSize;

	public ArrayChunkQuad() {
	}

	public ArrayChunkQuad(int chunkSize) {
		int length = computeArrayLength(chunkSize);
		this.data = new int[length];
		this.chunkSize = chunkSize;
	}

	/** 16 records per int means (chunkSize / 16 ints) + 1 if there's a remainder. **/
	protected static int computeArrayLength(int chunkSize) {
		int length = chunkSize >>> 4;
		if (length << 4 != chunkSize) {
			++length;
		}
		return length;
	}

	@Override
	public int capacity() {
		return chunkSize;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int getBoundary() {
		return 0x00000003;
	}

	@Override
	public int getOrder() {
		return 2;
	}

	@Override
	public int readInt(int position) {
		int index = position & 0xF; // position % 16
		// For position 18: bucket data[1], index 2, shift 4, then the value is masked to 2 bits.
		int bucket = data[position >>> 4]; // position / 16
		return (bucket >>> (index << 1)) & 0x00000003;
	}

	@Override
	public void writeInt(int position, int value) {
		int shift = (position & 0xF) << 1; // ((position % 16) * 2)
		// The mask clears only this position's 2 bits, so the other 15 values in the int are kept.
		int mask = ~(0x3 << shift);
		// Values wider than 2 bits are truncated; for example, writing 6 stores 2.
		value = (0x3 & value) << shift;
		int oldBucket = data[position >>> 4]; // position / 16
		int newBucket = (oldBucket & mask) | value;
		data[position >>> 4] = newBucket; // position / 16
	}

	@Override
	public void reset() {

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
		long footprint = 16; // object header
		footprint += 32; // field
		footprint += 4 * data.length; // array of ints
		return footprint;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeInt(this.chunkSize);
		for (int i = 0; i < data.length; i++) {
			out.writeInt(data[i]);
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkSize = in.readInt();
		// The array length is recomputed from chunkSize, which matches the number of ints writeInt
		// loops emitted.
		int length = computeArrayLength(this.chunkSize);
		this.data = new int[length];
		for (int i = 0; i < length; i++) {
			this.data[i] = in.readInt();
		}
	}

}
