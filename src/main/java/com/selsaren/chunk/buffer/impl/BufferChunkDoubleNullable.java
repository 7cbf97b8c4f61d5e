/*
 * Adds a per-row null bit to BufferChunkDouble, kept in a separate LongBuffer in which bit 1 means
 * a value is present and 0 means null. Every value write sets the bit through writeDouble. A null
 * write clears only the bit and leaves the old double in place, and read returns null when the bit
 * is 0. reset zeroes the bit buffer so that every row reads as null, and destroy and the memory
 * figures cover both buffers. Java serialization is redirected through writeReplace to a private
 * Serializer, which writes the length, then the bit buffer, then only the present values.
 */
package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.buf.impl.Buffers;
import com.selsaren.buf.impl.DirectBufferAllocator;
import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.index.impl.Bits;
import com.selsaren.memory.impl.ActiveCollector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.nio.LongBuffer;

public class BufferChunkDoubleNullable extends BufferChunkDouble implements
        IArrayNullable {

    // //////////////////////////////////////////////////////////////////////////////
    // / CONCRETE IMPLEMENTATION
    // //////////////////////////////////////////////////////////////////////////////

    protected LongBuffer nulls;

    /**
     * Serialization constructor
     *
     */
    public BufferChunkDoubleNullable() {
    }

    /**
     * Constructor
     *
     * Allocates a chunk with a capacity of chunkSize, plus one null bit per row.
     *
     * @param chunkSize size of the chunk
     */
    public BufferChunkDoubleNullable(int chunkSize, IBufferAllocator allocator) {
        super(chunkSize, allocator);
        // The value buffer comes from the superclass constructor, and the bit buffer is taken from
        // the same allocator.
        this.nulls = allocator.allocateLongBuffer(Bits.longWordCount(chunkSize));
    }

    @Override
    public boolean isNull(int position) {
        // A bit of 0 means the row is null.
        return 0 == Buffers.readBit(this.nulls, position);
    }

    @Override
    public Double read(int position) {
        int nullBit = Buffers.readBit(this.nulls, position);
        if (nullBit == 1) {
            return this.buffer.get(position);
        }
        return null;
    }

    @Override
    public void write(int position, Object value) {
        if (null == value) {
            // Only the bit is cleared; the previous double stays in the value buffer but is no
            // longer visible through read or isNull.
            Buffers.writeBit(this.nulls, position, 0);
        } else {
            writeDouble(position, ((double) value));
        }
    }

    @Override
    public void writeDouble(int position, double value) {
        // Setting the bit here means any value write, including one made through write or
        // addDouble, makes the row present again.
        Buffers.writeBit(this.nulls, position, 1);
        this.buffer.put(position, value);
    }

    @Override
    public void addDouble(int position, double addedValue) {
        // Adding to a null row marks it as non-null and stores the added value as the row's value.
        if (isNull(position)) {
            writeDouble(position, addedValue);
            return;
        }
        double before = this.buffer.get(position);
        this.buffer.put(position, before + addedValue);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            // Null rows are passed on as a boxed null through write, so the destination receives
            // null instead of the stale double left in the value buffer.
            if (isNull(from)) {
                destination.write(to, destinationColumn, null);
            } else {
                destination.writeDouble(to, destinationColumn, readDouble(from));
            }
        }
    }

    @Override
    public Runnable destroy() {
        // Passes two deallocators to ActiveCollector.merge: the value buffer's, obtained from
        // BufferChunkDouble, and one for the bit buffer.
        return ActiveCollector.merge(super.destroy(), new BufferChunkAllocator.BufferDeallocator(this.nulls));
    }

    @Override
    public void reset() {
        super.reset();
        // The superclass reset keeps the doubles; zeroing the bits is what makes every row read as
        // null.
        Buffers.zeroize(this.nulls);
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        return super.getOffHeapMemoryUsed() + (this.nulls.isDirect() ? DirectBufferAllocator.getAllocatedMemory(this.nulls) : 0L);
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // Adds the bit buffer's reference, object and heap words to the superclass estimate: a
        // heap bit buffer of 2 longs adds 8 + 16 + 16 = 40.
        long footprint = super.getOnHeapMemoryUsed();
        footprint += 8L; // nulls reference
        footprint += 16L; // LongBuffer
        if (!this.nulls.isDirect()) {
            footprint += (long) (8 * this.nulls.capacity());
        }
        return footprint;
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / SERIALIZATION
    // //////////////////////////////////////////////////////////////////////////////

    protected void readFlags(ObjectInput in) throws IOException {
        // Replaces any bit buffer the constructor allocated with the one read from the stream.
        this.nulls = Buffers.readExternalLong(in);
    }

    protected void writeFlags(ObjectOutput out) throws IOException {
        Buffers.writeExternal(this.nulls, out);
    }

    /**
     * For serialization
     *
     * @return serializable object
     * @throws ObjectStreamException
     */
    Object writeReplace() throws ObjectStreamException {
        // Java serialization writes the returned Serializer in place of this chunk, so the
        // inherited writeExternal and readExternal are not used on this path.
        return new Serializer(this);
    }

    /**
     * Carries the chunk through serialization using a compact layout that skips the doubles of
     * null rows.
     */
    private static class Serializer implements Externalizable {

        BufferChunkDoubleNullable chunk;

        public Serializer() {
        }

        Serializer(BufferChunkDoubleNullable chunk) {
            this.chunk = chunk;
        }

        /**
         * Hands the rebuilt chunk back to the stream reader in place of the Serializer.
         */
        Object readResolve() throws ObjectStreamException {
            return this.chunk;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            BufferChunkDoubleNullable chunk = this.chunk;
            int length = chunk.capacity();
            // The layout is the length, the bit buffer, then one double per present row in
            // ascending order: 4 rows with rows 1 and 3 null write the int 4, the bits, then the
            // doubles of rows 0 and 2.
            out.writeInt(length);
            chunk.writeFlags(out);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    out.writeDouble(chunk.readDouble(i));
                }
            }
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            int length = in.readInt();
            BufferChunkDoubleNullable chunk =
                    new BufferChunkDoubleNullable(length, Chunks.transientAllocator().getBufferAllocator());
            // The flags must be read before the loop, because isNull decides how many doubles to
            // consume; the writeDouble calls then set bits that are already 1.
            chunk.readFlags(in);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    chunk.writeDouble(i, in.readDouble());
                }
            }
            this.chunk = chunk;
        }
    }

}
