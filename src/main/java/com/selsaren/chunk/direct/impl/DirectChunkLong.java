/*
 * Keeps a fixed number of 64-bit longs in native memory, eight bytes per element at address plus
 * position times eight, with plain, volatile and compare-and-set access. The superclass receives
 * the element count shifted left by three, and capacity shifts it back. Every slot always holds a
 * value. Serialization substitutes a nested Externalizable that writes the count and each long,
 * then rebuilds the chunk from the global allocator.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IConcurrentChunkLong;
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

public class DirectChunkLong extends ADirectChunk<Long> implements IConcurrentChunkLong, Serializable {
    private static final long serialVersionUID = -8491694791436131862L;

    public DirectChunkLong(int size, INativeMemoryAllocator allocator) {
        super(size << 3, allocator);
    }

    public DirectChunkLong(int size, long initialValue, INativeMemoryAllocator allocator) {
        // The long is checked and reduced to one byte before the superclass is called, so an
        // invalid value throws before any memory is allocated.
        super(size << 3, validateInitialValue(initialValue), allocator);
    }

    /**
     * Same rule as DirectChunkInteger, but over eight bytes: all of them must match, and that byte
     * is returned. For example 0x0101010101010101L gives 1 and -1L gives (byte)0xFF, while
     * 0x00000000FFFFFFFFL throws because its upper four bytes are 0.
     */
    protected static byte validateInitialValue(long initialValue) {
        long b = initialValue & 0xFF;
        if (
                    (((initialValue >>> 8) & 0xFF) != b)
                 || (((initialValue >>> 16) & 0xFF) != b)
                 || (((initialValue >>> 24) & 0xFF) != b)
                 || (((initialValue >>> 32) & 0xFF) != b)
                 || (((initialValue >>> 40) & 0xFF) != b)
                 || (((initialValue >>> 48) & 0xFF) != b)
                 || (((initialValue >>> 56) & 0xFF) != b)) {
            throw new IllegalArgumentException(initialValue + " cannot be used to initialize a " + DirectChunkLong.class.getSimpleName() + " because all its bytes do not have the same value: " + b + ", " + ((initialValue >>> 8) & 0xFF) + ", " + ((initialValue >>> 16) & 0xFF) + ", " + ((initialValue >>> 24) & 0xFF) + ", " + ((initialValue >>> 32) & 0xFF) + ", " + ((initialValue >>> 40) & 0xFF) + ", " + ((initialValue >>> 48) & 0xFF) + ", " + ((initialValue >>> 56) & 0xFF));
        }
        return (byte)b;
    }


    @Override
    public int capacity() {
        return size >>> 3;
    }

    @Override
    public long readLong(int position) {
        assert 0 <= position && position < capacity();
        return UNSAFE.getLong(address + (position << 3));
    }

    @Override
    public long readLongVolatile(int position) {
        assert 0 <= position && position < capacity();
        return UNSAFE.getLongVolatile(null, address + (position << 3));
    }

    @Override
    public double readDouble(int position) {
        // Widening a long to a double rounds magnitudes above 2^53, so very large values may not
        // read back exactly.
        return readLong(position);
    }

    @Override
    public Long read(int position) {
        return readLong(position);
    }

    @Override
    public void writeLong(int position, long value) {
        assert 0 <= position && position < capacity() : position;
        UNSAFE.putLong(address + (position << 3), value);
    }

    @Override
    public void writeLongVolatile(int position, long value) {
        assert 0 <= position && position < capacity();
        UNSAFE.putLongVolatile(null, address + (position << 3), value);
    }

    @Override
    public void write(int position, Object value) {
        // Unboxes the argument, so a null or non-Long value throws.
        writeLong(position, (Long)value);
    }

    @Override
    public void addLong(int position, long addedValue) {
        // A plain read then a plain write rather than one atomic step; compareAndSet is the atomic
        // path.
        writeLong(position, readLong(position) + addedValue);
    }

    @Override
    public boolean compareAndSet(int position, long expectedValue, long updatedValue) {
        assert 0 <= position && position < capacity();
        return UNSAFE.compareAndSwapLong(null, address + (position << 3), expectedValue, updatedValue);
    }

    @Override
    public void fill(long value) {
        // 0 and -1 consist of all-0x00 or all-0xFF bytes, so the byte-wise initializer writes
        // them. Other values are written element by element.
        if ((value == 0) || (value == -1))
            initialize((byte)value);
        else {
            int l = capacity();
            for (int i = 0; i < l; i++)
                writeLong(i, value);
        }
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
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        // rowsMapping holds interleaved (source, destination) pairs, so it needs at least 2 *
        // numRows entries.
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            destination.writeLong(to, destinationColumn, readLong(from));
        }
    }


    /**
     * Serialization writes the nested Serializer in place of this object and its native address.
     */
    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        DirectChunkLong chunk;

        public Serializer() {}

        Serializer(DirectChunkLong chunk) {
            this.chunk = chunk;
        }

        Object readResolve() throws ObjectStreamException {
            return chunk;
        }


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final DirectChunkLong chunk = this.chunk;

            final int l = chunk.capacity();
            // Format: the count as an int, then each element as a long, in the order readExternal
            // reads them back.
            out.writeInt(l);
            for (int i = 0; i < l; i++)
                out.writeLong(chunk.readLong(i));
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int l = in.readInt();
            // Rejects negative counts and counts whose byte length would overflow an int when
            // shifted left by three; the largest accepted count is 268435455.
            if (l < 0 || l > (Integer.MAX_VALUE >>> 3))
                throw new InvalidObjectException("Invalid chunk length: " + l);
            final DirectChunkLong chunk = new DirectChunkLong(l, Chunks.allocator().getNativeMemoryAllocator());

            for (int i = 0; i < l; i++)
                chunk.writeLong(i, in.readLong());

            this.chunk = chunk;
        }
    }
}
