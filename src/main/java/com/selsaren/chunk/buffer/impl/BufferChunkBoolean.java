/*
 * Stores one boolean per row as a single bit in a LongBuffer, with no null support. The
 * constructor rounds chunkSize up to a power of two and allocates one long per 64 bits, with a
 * minimum of one long. Reads and writes go through Buffers.readBit and Buffers.writeBit by row
 * position. capacity reports chunkSize rather than the rounded bit count, while fill and reset
 * cover every long in the buffer. Serialization writes chunkSize followed by the buffer, and
 * readExternal restores them in the same order.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.Buffer;
import java.nio.LongBuffer;

public final class BufferChunkBoolean extends AChunk<Boolean> implements
        IChunkBoolean,
        Externalizable {

    // //////////////////////////////////////////////////////////////////////////////
    // / CONCRETE IMPLEMENTATION
    // //////////////////////////////////////////////////////////////////////////////

    protected LongBuffer buffer;
    /**
     * Requested row count, kept separately because the bit buffer is rounded up and always holds
     * at least 64 bits.
     */
    protected int chunkSize;

    /**
     * Serialization constructor
     *
     */
    public BufferChunkBoolean() {
    }

    /**
     * Constructor
     *
     * Allocates a bit buffer sized for the power of 2 bigger or equal to chunkSize.
     *
     * @param chunkSize size of the chunk
     */
    public BufferChunkBoolean(int chunkSize, IBufferAllocator allocator) {
        // Rounds up to the next power of two unless chunkSize already is one: 100 has
        // highestOneBit 64, which differs from 100, so capacity is 128; 64 stays 64; and 0 stays
        // 0.
        final int capacity = chunkSize == Integer.highestOneBit(chunkSize) ?
                chunkSize :
                Integer.highestOneBit(chunkSize) << 1;
        // One long per 64 bits, with a floor of one: a capacity of 128 gives 2 longs, while 16 or
        // 0 gives 1.
        final int bufferSize = Math.max(1, capacity >>> 6);
        this.buffer = allocator.allocateLongBuffer(bufferSize);
        this.chunkSize = chunkSize;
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
    public boolean isPrimitive() {
        return true;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public boolean readBoolean(int position) {
        // Only a stored bit of 1 reads as true.
        long code = Buffers.readBit(this.buffer, position);
        return code == 1;
    }

    @Override
    public void writeBoolean(int position, boolean value) {
        int code = value ? 1 : 0;
        Buffers.writeBit(this.buffer, position, code);
    }

    @Override
    public Boolean read(int position) {
        return readBoolean(position);
    }

    @Override
    public void write(int position, Object value) {
        // value must be a Boolean; a null value fails when it is unboxed.
        writeBoolean(position, (Boolean) value);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            // rowsMapping holds interleaved (from, to) pairs and so needs 2 * numRows entries:
            // with {5, 0, 7, 1} and numRows 2, row 5 is copied to row 0 and row 7 to row 1.
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            destination.writeBoolean(to, destinationColumn, readBoolean(from));
        }
    }

    @Override
    public boolean equals(int position, boolean value) {
        return value == readBoolean(position);
    }

    @Override
    public void fill(boolean value) {
        if (value) {
            for (int i = 0; i < this.buffer.capacity(); ++i) {
                // -1L sets all 64 bits of each word, including the bits past chunkSize in the last
                // word.
                this.buffer.put(i, -1L);
            }
        } else {
            for (int i = 0; i < this.buffer.capacity(); ++i) {
                this.buffer.put(i, 0L);
            }
        }
    }

    @Override
    public void reset() {
        // Clears every bit, so every row reads false afterwards.
        fill(false);
    }

    @Override
    public Runnable destroy() {
        // Nothing is freed here; the buffer is released only when the returned runnable is run.
        return new BufferChunkAllocator.BufferDeallocator(this.buffer);
    }

    static Runnable destroyer(BufferChunkBoolean chunk) {
        // The buffer reference is captured now, so the runnable frees this particular buffer even
        // if the chunk's field is replaced later.
        final Buffer data = chunk.buffer;
        return new Runnable() {
            @Override
            public void run() {
                Buffers.destroyBuffer(data);
            }
        };
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // A heap buffer counts as zero off-heap bytes; a direct buffer reports whatever
        // DirectBufferAllocator recorded for it.
        return this.buffer.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.buffer) : 0L;
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // A fixed estimate plus 8 bytes per long when the buffer is on heap: a heap buffer of 2
        // longs gives 16 + 8 + 24 + 16 = 64.
        long footprint = 16L;
        footprint += 8L; // int
        footprint += 24L; // LongBuffer
        if (!this.buffer.isDirect()) {
            footprint += (long) (8 * this.buffer.capacity());
        }
        return footprint;
    }

    ////////////////////////////////////////////////////////////////
    // SERIALIZATION
    ////////////////////////////////////////////////////////////////


    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(this.chunkSize);
        Buffers.writeExternal(this.buffer, out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The buffer is rebuilt by Buffers.readExternalLong rather than by an IBufferAllocator.
        this.chunkSize = in.readInt();
        this.buffer = Buffers.readExternalLong(in);
    }

}
