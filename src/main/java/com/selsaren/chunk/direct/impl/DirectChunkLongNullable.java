/*
 * Keeps nullable 64-bit longs in native memory at eight bytes per element, with an inherited null
 * flag per position. writeLong clears a position's flag and write(null) only sets it. So read
 * consults the flag, while readLong returns the raw bytes either way. Serialization writes the
 * count, then the flags, then only the non-null longs.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.Chunks;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class DirectChunkLongNullable extends ADirectChunkNullable<Long> implements IChunkLong, Serializable {

    private static final long serialVersionUID = -8491694791436131862L;

    public DirectChunkLongNullable(int size, INativeMemoryAllocator allocator) {
        // The superclass gets both the byte length (eight bytes per element) and the element
        // count.
        super(size << 3, size, allocator);
    }

    @Override
    public int capacity() {
        return size >>> 3;
    }

    @Override
    public long readLong(int position) {
        // Returns the stored bytes whether or not the position is flagged null.
        return UNSAFE.getLong(address + (position << 3));
    }

    @Override
    public double readDouble(int position) {
        return readLong(position);
    }

    @Override
    public Long read(int position) {
        return isNull(position) ? null : readLong(position);
    }

    @Override
    public void writeLong(int position, long value) {
        markNotNull(position);
        UNSAFE.putLong(address + (position << 3), value);
    }

    @Override
    public void write(int position, Object value) {
        // Null only sets the flag and leaves the stored bytes. A non-null value is unboxed and
        // clears the flag through writeLong.
        if (value == null)
            markNull(position);
        else
            writeLong(position, (Long)value);
    }

    @Override
    public void addLong(int position, long addedValue) {
        // A null slot counts as zero: adding 5 to null stores 5 and marks the slot non-null.
        if (isNull(position))
            writeLong(position, addedValue);
        else
            writeLong(position, readLong(position) + addedValue);
    }

    @Override
    public void fill(long value) {
        // Goes through writeLong, so every position also becomes non-null.
        int l = capacity();
        for (int i = 0; i < l; i++)
            writeLong(i, value);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            // Null sources are forwarded as null through the generic write; other sources keep
            // their long value.
            if (isNull(from))
                destination.write(to, destinationColumn, null);
            else
                destination.writeLong(to, destinationColumn, readLong(from));
        }
    }

    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        DirectChunkLongNullable chunk;

        public Serializer() {}

        Serializer(DirectChunkLongNullable chunk) {
            this.chunk = chunk;
        }

        Object readResolve() throws ObjectStreamException {
            return chunk;
        }


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final DirectChunkLongNullable chunk = this.chunk;

            final int l = chunk.capacity();
            out.writeInt(l);

            // Flags precede the values so the reader knows which positions have a long in the
            // stream; null positions write nothing.
            chunk.writeFlags(out);

            for (int i = 0; i < l; i++)
                if (!chunk.isNull(i))
                    out.writeLong(chunk.readLong(i));
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int l = in.readInt();
            if (l < 0 || l > (Integer.MAX_VALUE >>> 3))
                throw new InvalidObjectException("Invalid chunk length: " + l);
            final DirectChunkLongNullable chunk = new DirectChunkLongNullable(l, Chunks.allocator().getNativeMemoryAllocator());

            // Flags are restored first because isNull decides which positions consume a long from
            // the stream.
            chunk.readFlags(in);
            for (int i = 0; i < l; i++)
                if (!chunk.isNull(i))
                    chunk.writeLong(i, in.readLong());

            this.chunk = chunk;
        }
    }

}
