/*
 * Stores one double per row in a DoubleBuffer sized to chunkSize, with no null support, so isNull
 * is always false and capacity is the buffer's own capacity. Typed and boxed reads and writes use
 * absolute buffer indices, which leave the buffer's position unchanged. destroy returns a deferred
 * deallocator, and serialization hands the whole buffer to Buffers. BufferChunkDoubleNullable
 * extends this class and overrides the write paths to maintain a null bit per row.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunkDouble;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.DoubleBuffer;

public class BufferChunkDouble extends AChunk<Double> implements
        IChunkDouble,
        Externalizable {

    // //////////////////////////////////////////////////////////////////////////////
    // / CONCRETE IMPLEMENTATION
    // //////////////////////////////////////////////////////////////////////////////

    protected DoubleBuffer buffer;

    /**
     * Serialization constructor
     *
     */
    public BufferChunkDouble() {
    }

    /**
     * Constructor
     *
     * Allocates a chunk with a capacity of chunkSize.
     *
     * @param chunkSize size of the chunk
     */
    public BufferChunkDouble(int chunkSize, IBufferAllocator allocator) {
        this.buffer = allocator.allocateDoubleBuffer(chunkSize);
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
    public Double read(int position) {
        return this.buffer.get(position);
    }

    @Override
    public void write(int position, Object value) {
        // value must be a Double; the cast unboxes it, so a null value or another boxed type
        // fails.
        this.buffer.put(position, (double) value);
    }

    @Override
    public double readDouble(int position) {
        return this.buffer.get(position);
    }

    @Override
    public void writeDouble(int position, double value) {
        this.buffer.put(position, value);
    }

    @Override
    public void addDouble(int position, double addedValue) {
        // A plain read followed by a write to the same slot: 1.5 plus 2.0 stores 3.5.
        double before = this.buffer.get(position);
        this.buffer.put(position, before + addedValue);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            // rowsMapping holds interleaved (from, to) pairs, which take two entries per row
            // copied.
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            destination.writeDouble(to, destinationColumn, readDouble(from));
        }
    }

    /**
     * Leaves the stored doubles untouched; the nullable subclass calls this method and then clears
     * its null bits.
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
        // Adds 8 bytes per slot for a heap buffer: 100 doubles on heap give 16 + 8 + 16 + 800 =
        // 840.
        long footprint = 16L;
        footprint += 8L; // buffer reference
        footprint += 16L; // DoubleBuffer
        if (!this.buffer.isDirect()) {
            footprint += (long) (8 * capacity());
        }
        return footprint;
    }

    @Override
    public void fill(double value) {
        // Covers the full buffer capacity, not just the rows written so far.
        int length = capacity();
        for (int i = 0; i < length; ++i) {
            this.buffer.put(i, value);
        }
    }

    @Override
    public boolean equals(int position, double value) {
        // Uses ==, so NaN never matches and 0.0 matches -0.0.
        return value == readDouble(position);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        Buffers.writeExternal(this.buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Replaces the buffer with the one Buffers.readExternalDouble returns, which must match
        // the form Buffers.writeExternal produced.
        this.buffer = Buffers.readExternalDouble(in);
    }

}
