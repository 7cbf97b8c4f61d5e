/*
 * Stores nullable long values by pairing the inherited long storage with a bitmap holding one bit
 * per position, where a set bit means the position holds a value and a clear bit means null. The
 * bitmap starts all zero, so every position reads as null until written, and reset returns every
 * position to null. Volatile writes and compare-and-set are rejected. Java serialization goes
 * through a private proxy that writes the capacity, the bitmap words, and then only the non-null
 * values.
 */
package com.selsaren.chunk.array.impl;

import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IWritableTable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

public class ArrayChunkLongNullable extends ArrayChunkLong implements IArrayNullable {

    private static final long serialVersionUID = -812673566351370443L;

    /**
     * Bitmap of ceil(size / 64) words; for example, size 100 gives 2 words, with position 70 at
     * bit 6 of word 1.
     */
    protected final long[] nullable;

    public ArrayChunkLongNullable(int size) {
        super(size);
        nullable = ArrayChunkNullable.createNullable(size);
    }

    @Override
    public Long read(int position) {
        if (ArrayChunkNullable.isNull(nullable, position)) {
            return null;
        } else {
            return super.readLong(position);
        }
    }

    @Override
    public void writeLong(final int position, long primitive) {
        super.writeLong(position, primitive);
        ArrayChunkNullable.setNotNull(nullable, position);
    }

    @Override
    public void writeLongVolatile(final int position, final long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(final int position, Object value) {
        if (value == null) {
            writeLong(position, 0);
            ArrayChunkNullable.setNull(nullable, position);
        } else {
            super.write(position, value);
        }
    }

    @Override
    public boolean compareAndSet(final int position, final long expected, final long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        super.reset();
        ArrayChunkNullable.clear(nullable);
    }

    @Override
    public boolean isNull(int position) {
        return ArrayChunkNullable.isNull(nullable, position);
    }

    @Override
    public void transfer(final IWritableTable destination,
                         final int destinationColumn,
                         final int[] rowsMapping,
                         final int numRows) {
        // The parent copies the raw values, and nulls are then rewritten explicitly. rowsMapping
        // holds interleaved (from, to) pairs and needs at least 2 * numRows entries; for example,
        // {3, 0, 5, 1} with numRows 2 maps row 3 to 0 and row 5 to 1.
        super.transfer(destination, destinationColumn, rowsMapping, numRows);
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            if (this.isNull(from)) {
                destination.write(to, destinationColumn, null);
            }
        }
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // Adds 8 bytes per bitmap word to the parent's estimate, plus fixed amounts.
        return super.getOnHeapMemoryUsed() + 8 + 16 + 8 + 8 * nullable.length;
    }

    protected void readFlags(final DataInput in) throws IOException {
        // Reads exactly one long per bitmap word, so the stream must match this chunk's capacity.
        for (int i = 0; i < nullable.length; i++) {
            nullable[i] = in.readLong();
        }
    }

    protected void writeFlags(final DataOutput out) throws IOException {
        for (int i = 0; i < nullable.length; i++) {
            out.writeLong(nullable[i]);
        }
    }

    /**
     * Java serialization calls this and writes the Serializer proxy in place of this chunk.
     */
    Object writeReplace() throws ObjectStreamException {
        return new ArrayChunkLongNullable.Serializer(this);
    }

    private static class Serializer implements Externalizable {

        ArrayChunkLongNullable chunk;

        @SuppressWarnings("unused")
        public Serializer() {
        }

        Serializer(final ArrayChunkLongNullable chunk) {
            this.chunk = chunk;
        }

        /**
         * Makes deserialization hand back the rebuilt chunk instead of the proxy.
         */
        Object readResolve() throws ObjectStreamException {
            return chunk;
        }

        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            final ArrayChunkLongNullable chunk = this.chunk;
            final int length = chunk.capacity();
            out.writeInt(length);
            chunk.writeFlags(out);
            // Values are written only for non-null positions, so readExternal must read the bitmap
            // first to know which positions to fill.
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    out.writeLong(chunk.readLong(i));
                }
            }
        }

        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            final int length = in.readInt();
            final ArrayChunkLongNullable chunk = new ArrayChunkLongNullable(length);
            chunk.readFlags(in);
            for (int i = 0; i < length; i++) {
                if (!chunk.isNull(i)) {
                    chunk.writeLong(i, in.readLong());
                }
            }
            this.chunk = chunk;
        }
    }

}
