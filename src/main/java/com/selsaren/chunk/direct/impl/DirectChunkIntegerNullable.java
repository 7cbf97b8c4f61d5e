/*
 * Keeps nullable 32-bit ints in native memory at four bytes per element, with an inherited null
 * flag per position. Writing a value clears that position's flag, and writing null only sets it.
 * So read and equals consult the flag, while readInt returns the raw bytes either way.
 * Serialization writes the count, then the flags, then only the non-null values.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkPrimitiveInteger;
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

public class DirectChunkIntegerNullable extends ADirectChunkNullable<Integer> implements IChunkPrimitiveInteger, Serializable {
    private static final long serialVersionUID = -8491694791436131862L;

    public DirectChunkIntegerNullable(int size, INativeMemoryAllocator allocator) {
        // The superclass gets both the byte length (four bytes per element) and the element count.
        super(size << 2, size, allocator);
    }

    @Override
    public int capacity() {
        return size >>> 2;
    }

    @Override
    public int readInt(int position) {
        assert 0 <= position && position < capacity();
        return UNSAFE.getInt(address + (position << 2));
    }

    @Override
    public long readLong(int position) {
        return readInt(position);
    }

    @Override
    public Integer read(int position) {
        // readInt alone ignores the flag, so for a null slot it would report the leftover bytes.
        return isNull(position) ? null : readInt(position);
    }

    @Override
    public void writeInt(int position, int value) {
        assert 0 <= position && position < capacity();
        markNotNull(position);
        UNSAFE.putInt(address + (position << 2), value);
    }

    @Override
    public void write(int position, Object value) {
        // Null only sets the flag and leaves the stored bytes untouched. A non-null value is
        // unboxed and clears the flag through writeInt.
        if (value == null)
            markNull(position);
        else
            writeInt(position, (Integer)value);
    }

    @Override
    public void addInt(int position, int addedValue) {
        // A null slot counts as zero: adding 5 to null stores 5 and marks the slot non-null.
        if (isNull(position))
            writeInt(position, addedValue);
        else
            writeInt(position, readInt(position) + addedValue);
    }

    @Override
    public void fill(int value) {
        // Goes through writeInt, so every position also becomes non-null.
        int capacity = capacity();
        for (int i = 0; i < capacity; i++)
            writeInt(i, value);
    }

    @Override
    public boolean equals(int position, int value) {
        return !isNull(position) && (readInt(position) == value);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            // Null sources are passed as null through the generic write so the destination records
            // them as null.
            if (isNull(from))
                destination.write(to, destinationColumn, null);
            else
                destination.writeInt(to, destinationColumn, readInt(from));
        }
    }

    @Override
    public int getBoundary() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getOrder() {
        return 31;
    }

    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        DirectChunkIntegerNullable chunk;

        public Serializer() {}

        Serializer(DirectChunkIntegerNullable chunk) {
            this.chunk = chunk;
        }

        Object readResolve() throws ObjectStreamException {
            return chunk;
        }


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final DirectChunkIntegerNullable chunk = this.chunk;

            final int l = chunk.capacity();
            out.writeInt(l);

            // The flags go before the values so the reader knows which positions have an int in
            // the stream. For capacity 3 with position 1 null, two ints follow the flags.
            chunk.writeFlags(out);

            for (int i = 0; i < l; i++)
                if (!chunk.isNull(i))
                    out.writeInt(chunk.readInt(i));
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int l = in.readInt();
            if (l < 0 || l > (Integer.MAX_VALUE >>> 2))
                throw new InvalidObjectException("Invalid chunk length: " + l);
            final DirectChunkIntegerNullable chunk = new DirectChunkIntegerNullable(l, Chunks.allocator().getNativeMemoryAllocator());

            // Flags must be restored before the loop, since isNull decides which positions consume
            // an int from the stream.
            chunk.readFlags(in);
            for (int i = 0; i < l; i++)
                if (!chunk.isNull(i))
                    chunk.writeInt(i, in.readInt());

            this.chunk = chunk;
        }
    }

}
