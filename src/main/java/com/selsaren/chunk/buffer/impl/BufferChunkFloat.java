/*
 * Stores one float per row in a FloatBuffer sized to chunkSize, with no null support, so isNull is
 * always false and capacity is the buffer's capacity. Reads and writes use absolute buffer
 * indices, and readDouble widens the stored float for callers that work in doubles. destroy
 * returns a deferred deallocator, the memory estimate counts 4 bytes per heap slot, and
 * serialization hands the buffer to Buffers.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunkFloat;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.FloatBuffer;

public class BufferChunkFloat extends AChunk<Float> implements
        IChunkFloat,
        Externalizable {

    // //////////////////////////////////////////////////////////////////////////////
    // / CONCRETE IMPLEMENTATION
    // //////////////////////////////////////////////////////////////////////////////

    protected FloatBuffer buffer;

    /**
     * Serialization constructor
     *
     */
    public BufferChunkFloat() {
    }

    /**
     * Constructor
     *
     * Allocates a chunk with a capacity of chunkSize.
     *
     * @param chunkSize size of the chunk
     */
    public BufferChunkFloat(int chunkSize, IBufferAllocator allocator) {
        this.buffer = allocator.allocateFloatBuffer(chunkSize);
    }

    @Override
    public boolean isNull(int position) {
        return false;
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public int capacity() {
        return this.buffer.capacity();
    }

    @Override
    public Float read(int position) {
        return this.buffer.get(position);
    }

    @Override
    public void write(int position, Object value) {
        // value must be a Float; the cast unboxes it, so a null value or another boxed type fails.
        this.buffer.put(position, (float) value);
    }

    @Override
    public void addFloat(int position, float addedValue) {
        // The sum is computed in float precision before it is stored.
        float before = this.buffer.get(position);
        this.buffer.put(position, before + addedValue);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            // rowsMapping holds interleaved (from, to) pairs, which take two entries per row
            // copied.
            int to = rowsMapping[j++];
            destination.writeFloat(to, destinationColumn, readFloat(from));
        }
    }

    @Override
    public float readFloat(int position) {
        return this.buffer.get(position);
    }

    @Override
    public void writeFloat(int position, float value) {
        this.buffer.put(position, value);
    }

    @Override
    public double readDouble(int position) {
        // Widening keeps the float's exact value: 0.1f reads back as 0.10000000149011612, not 0.1.
        return this.buffer.get(position);
    }

    /**
     * Leaves the stored floats untouched.
     */
    @Override
    public void reset() {
    }

    @Override
    public Runnable destroy() {
        // The buffer is released only when the returned runnable is run.
        return new BufferChunkAllocator.BufferDeallocator(this.buffer);
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // Adds 4 bytes per slot for a heap buffer: 100 floats on heap give 16 + 8 + 16 + 400 =
        // 440.
        long footprint = 16L;
        footprint += 8L; // buffer reference
        footprint += 16L; // FloatBuffer
        if (!this.buffer.isDirect()) {
            footprint += (long) (4 * this.buffer.capacity());
        }
        return footprint;
    }

    @Override
    public void fill(float value) {
        int length = capacity();
        for (int i = 0; i < length; ++i) {
            this.buffer.put(i, value);
        }
    }

    @Override
    public boolean equals(int position, float value) {
        // Uses ==, so NaN never matches and 0.0f matches -0.0f.
        return value == readFloat(position);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        Buffers.writeExternal(this.buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Replaces the buffer with the one Buffers.readExternalFloat returns, which must match the
        // form Buffers.writeExternal produced.
        this.buffer = Buffers.readExternalFloat(in);
    }

}
