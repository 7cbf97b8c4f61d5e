/*
 * Packs 4-bit unsigned values, eight per int, into an int array whose length is the chunk size
 * rounded up to a multiple of eight, divided by eight. Position pos lives in word pos >>> 3 at bit
 * offset (pos & 7) * 4. Reads mask out that nibble, and writes replace it, keeping only the low
 * four bits of the value. It never reports null, and it serializes itself as the chunk size
 * followed by the raw words.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.impl.ChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class ArrayChunkHexa extends ChunkPrimitiveInteger implements Externalizable {

	protected int[] data;
	protected int chunkSize;

	/**
	 * Externalizable requires a public no-argument constructor; data stays null until readExternal
	 * fills it.
	 */
	public ArrayChunkHexa() {
		// Nothing
	}
	
	public ArrayChunkHexa(int chunkSize) {
		int length = computeArrayLength(chunkSize);

		this.data = new int[length];
		this.chunkSize = chunkSize;
	}

	protected static int computeArrayLength(int chunkSize) {
		// Rounds chunkSize / 8 up: 20 >>> 3 gives 2, and 2 << 3 = 16 differs from 20, so 3 words.
		int length = (chunkSize >>> 3);
		if ((length << 3) != chunkSize) {
			// One more bucket for the partially filled last one
			length += 1;
		}
		return length;
	}

    @Override
    public int capacity() {
        return chunkSize;
    }
    
    @Override
    public boolean isNull(int pos) {
        return false;
    }

    @Override
    public int readInt(int pos) {
        final int index = pos & 7;
        final int bucket = data[pos >>> 3];

        // Example: pos 11 reads word 1 at index 3, shift 12, so bits 12 to 15.
        return (bucket >>> (index << 2))& 15;
    }

    @Override
    public void writeInt(int pos, int value) {
        final int shift = (pos & 7) << 2;
        final int mask = ~(15 << shift);
        // Values above 15 are truncated to their low four bits: writing 17 stores 1.
        value = (value & 15) << shift;

        int oldValue = data[pos >>> 3];
        int newValue = (oldValue & mask) | value;
        data[pos >>> 3] = newValue;
    }

	
	@Override
	public int getBoundary() {
		return 15;
	}

	@Override
	public int getOrder() {
		return 4;
	}

	@Override
	public void reset() {
	    // Nothing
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
		long footprint = 16;
		footprint += 4 * 8;
		footprint += 4 * data.length;
		return footprint;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(chunkSize);
		for (int i = 0; i < data.length; i++) {
			out.writeInt(data[i]);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int length;
		this.chunkSize = in.readInt();
		length = computeArrayLength(this.chunkSize);
		this.data = new int[length];
		for (int i = 0; i < length; i++) {
			this.data[i] = in.readInt();
		}
	}
    
}
