/*
 * Stores unsigned 24-bit integers in a byte array, three bytes per position with the lowest byte
 * first. Capacity is the byte length divided by 3. Writes drop bits above 24, no position is ever
 * null, and externalization writes the byte count followed by the raw bytes.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.impl.ChunkPrimitiveInteger;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>
 * ArrayChunkTriBytes allows to store integers using 24 bits per item to
 * supports values between 0 and 2^24 - 1 (~16 million).
 * </p>
 *
 */
public final class ArrayChunkTriBytes extends ChunkPrimitiveInteger implements Externalizable {

    protected static final int R = 0x000000ff;
    protected static final int G = 0x0000ff00;
    protected static final int B = 0x00ff0000;

    protected byte[] bytes;

    public ArrayChunkTriBytes() {
    }

    public ArrayChunkTriBytes(final int chunkSize) {
        // Limiting chunkSize to Integer.MAX_VALUE / 3 keeps 3 * chunkSize from overflowing int.
        if (chunkSize > Integer.MAX_VALUE / 3) {
            throw new IllegalArgumentException("chunk size is too high: " + chunkSize);
        }
        bytes = new byte[chunkSize + chunkSize + chunkSize];
    }

    /**
     * The given array becomes the storage itself, and its length must be a multiple of 3.
     */
    public ArrayChunkTriBytes(final byte[] bytes) {
        this(bytes.length / 3);
        if (bytes.length % 3 != 0) {
            throw new IllegalArgumentException("Wrong array length: " + bytes.length);
        }
        this.bytes = bytes;
    }

    @Override
    public int capacity() {
        return bytes.length / 3;
    }

    @Override
    public boolean isNull(final int position) {
        return false;
    }

    @Override
    public int readInt(final int position) {
        int bytePos = position * 3;
        byte red = bytes[bytePos];
        byte green = bytes[bytePos + 1];
        byte blue = bytes[bytePos + 2];
        // Each byte is masked after shifting because byte sign-extends when widened to int. For
        // example, bytes 0x56, 0x34, 0x12 read as 0x123456.
        return ((red) & 0xff) | ((green << 8) & 0x00ff00) | ((blue << 16) & 0xff0000);
    }

    /**
     * Set the ith position to 'value', keeping its lowest 24 bits.
     */
    @Override
    public void writeInt(final int position, final int value) {
        // Writing 0x123456 stores 0x56, 0x34, 0x12 at bytePos to bytePos + 2, and writing
        // 0x01000005 stores 5 because the top byte is dropped.
        int bytePos = position * 3;
        bytes[bytePos] = (byte) value;
        bytes[bytePos + 1] = (byte) (value >>> 8);
        bytes[bytePos + 2] = (byte) (value >>> 16);
    }

    @Override
    public int getBoundary() {
        return (1 << 24) - 1;
    }

    @Override
    public int getOrder() {
        return 24;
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
        long footprint = 8; // object header
        footprint += 32; // field
        footprint += bytes.length; // array of bytes
        return footprint;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // The count written is the byte length, not the capacity, and readExternal reads it back
        // as the array size.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // chunkSize here holds the byte count, so capacity() becomes that count divided by 3.
        final int chunkSize = in.readInt();
        final byte[] bytes = new byte[chunkSize];
        in.readFully(bytes);
        this.bytes = bytes;
    }

}
