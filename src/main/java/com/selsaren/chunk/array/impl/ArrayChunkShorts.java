/*
 * Stores one unsigned 16-bit value per position in a short array, so values range from 0 to 65535.
 * Capacity is the array length. Externalization writes the length and then each short, and
 * readExternal rebuilds an array of that length.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.impl.ChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * This is an alternative implementation of {@link ArrayChunkBytes} used when there are
 * values greater than 255.
 *
 */
public final class ArrayChunkShorts extends ChunkPrimitiveInteger implements Externalizable {

    protected short[] data;

    public ArrayChunkShorts() {
    }

    public ArrayChunkShorts(final int chunkSize) {
        this.data = new short[chunkSize];
    }

    /**
     * Keeps the given array itself as storage, so later changes to it show through this chunk.
     */
    public ArrayChunkShorts(final short[] shorts) {
        this.data = shorts;
    }

    @Override
    public int capacity() {
        return data.length;
    }

    @Override
    public boolean isNull(final int position) {
        return false;
    }

    @Override
    public int readInt(final int position) {
        // Masking undoes the sign extension of short; for example, stored short -1 reads as 65535.
        return 0xFFFF & data[position];
    }

    @Override
    public void writeInt(final int position, final int value) {
        // Only the low 16 bits are kept; for example, writing 70000 stores 70000 - 65536 = 4464.
        data[position] = (short) value;
    }

    @Override
    public void reset() {
    }

    @Override
    public Runnable destroy() {
        return ActiveCollector.EMPTY_CLEANER;
    }

    @Override
    public int getBoundary() {
        return 0xffff;
    }

    @Override
    public int getOrder() {
        return 16;
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        return 0;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        long footprint = 16; // object header
        footprint += 32; // field
        footprint += 2 * data.length; // array of shorts
        return footprint;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeInt(this.data.length);
        for (int i = 0; i < data.length; i++) {
            out.writeShort(data[i]);
        }
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // The length read here is the one writeExternal wrote first, so exactly that many shorts
        // follow.
        final int chunkSize = in.readInt();
        this.data = new short[chunkSize];
        for (int i = 0; i < chunkSize; i++) {
            this.data[i] = in.readShort();
        }
    }

}
