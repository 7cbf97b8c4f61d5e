/*
 * Keeps a fixed number of 32-bit ints in native memory, four bytes per element at address plus
 * position times four, with plain, volatile and compare-and-set access. The superclass receives
 * the element count shifted left by two, and capacity shifts it back, so every accessor shares
 * that offset mapping. Every slot always holds a value. Serialization substitutes a nested
 * Externalizable that writes the count and each int, then rebuilds the chunk when reading.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IConcurrentChunkInteger;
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

public class DirectChunkInteger extends ADirectChunk<Integer>
        implements IChunkPrimitiveInteger, IConcurrentChunkInteger, Serializable {
    private static final long serialVersionUID = -8491694791436131862L;

    public DirectChunkInteger(int size, INativeMemoryAllocator allocator) {
        super(size << 2, allocator);
    }

    public DirectChunkInteger(int size, int initialValue, INativeMemoryAllocator allocator) {
        // The int is checked and reduced to one byte before the superclass is called, so an
        // invalid value such as 5 throws before any memory is allocated.
        super(size << 2, validateInitialValue(initialValue), allocator);
    }

    /**
     * Only an int whose four bytes are equal can come from a single-byte initializer, so this
     * returns that byte or throws. For example 0x01010101 gives 1 and -1 gives (byte)0xFF, while
     * 256 (bytes 0, 1, 0, 0) throws IllegalArgumentException.
     */
    protected static byte validateInitialValue(int initialValue) {
        int b = initialValue & 0xFF;
        if (
                 (((initialValue >>> 8) & 0xFF) != b)
              || (((initialValue >>> 16) & 0xFF) != b)
              || (((initialValue >>> 24) & 0xFF) != b)) {
            throw new IllegalArgumentException(initialValue
                    + " cannot be used to initialize a " + DirectChunkInteger.class.getSimpleName()
                    + " because all its bytes do not have the same value: "
                    + b + ", " + ((initialValue >>> 8) & 0xFF) + ", " + ((initialValue >>> 16) & 0xFF) + ", " + ((initialValue >>> 24) & 0xFF));
        }

        return (byte)b;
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
    public int readIntVolatile(int position) {
        assert 0 <= position && position < capacity();
        // The null base makes Unsafe treat the offset as an absolute address, and the read has the
        // visibility of a volatile field read.
        return UNSAFE.getIntVolatile(null, address + (position << 2));
    }

    @Override
    public long readLong(int position) {
        return readInt(position);
    }

    @Override
    public Integer read(int position) {
        return readInt(position);
    }

    @Override
    public void writeInt(int position, int value) {
        assert 0 <= position && position < capacity();
        UNSAFE.putInt(address + (position << 2), value);
    }

    @Override
    public void writeIntVolatile(int position, int value) {
        assert 0 <= position && position < capacity();
        UNSAFE.putIntVolatile(null, address + (position << 2), value);
    }

    @Override
    public void write(int position, Object value) {
        writeInt(position, (Integer)value);
    }

    @Override
    public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
        assert 0 <= position && position < capacity();
        return UNSAFE.compareAndSwapInt(null, address + (position << 2), expectedValue, updatedValue);
    }

    @Override
    public void addInt(int position, int addedValue) {
        // This is a plain read followed by a plain write, not one atomic step; for example 7 plus
        // 3 stores 10.
        writeInt(position, readInt(position) + addedValue);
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
    public void fill(int value) {
        // 0 and -1 go through the byte-wise initializer because their bytes are all 0x00 or all
        // 0xFF. Any other value, even one like 0x01010101, is written element by element.
        if ((value == 0) || (value == -1))
            initialize((byte)value);
        else {
            int capacity = capacity();
            for (int i = 0; i < capacity; i++)
                writeInt(i, value);
        }
    }

    @Override
    public boolean equals(int position, int value) {
        return (readInt(position) == value);
    }

    @Override
    public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
        // rowsMapping holds interleaved (source, destination) pairs, so it needs at least 2 *
        // numRows entries. For example {3, 0, 7, 1} with numRows 2 copies row 3 to row 0 and row 7
        // to row 1.
        int j = 0;
        for (int i = 0; i < numRows; i++) {
            int from = rowsMapping[j++];
            int to = rowsMapping[j++];
            destination.writeInt(to, destinationColumn, readInt(from));
        }
    }

    @Override
    public int getBoundary() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getOrder() {
        // Order 31 with boundary 2^31 - 1 matches DirectChunkPositiveInteger.newChunk, which
        // builds this class for requested orders 25 to 31.
        return 31;
    }

    /**
     * Serialization calls this before writing, so the stream carries the nested Serializer rather
     * than this object and its native address.
     */
    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        DirectChunkInteger chunk;

        public Serializer() {}

        Serializer(DirectChunkInteger chunk) {
            this.chunk = chunk;
        }

        Object readResolve() throws ObjectStreamException {
            return chunk;
        }


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final DirectChunkInteger chunk = this.chunk;

            final int l = chunk.capacity();
            out.writeInt(l);
            for (int i = 0; i < l; i++)
                out.writeInt(chunk.readInt(i));
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final int l = in.readInt();
            // Rejects negative counts and counts whose byte length would overflow an int when
            // shifted left by two; the largest accepted count is 536870911.
            if (l < 0 || l > (Integer.MAX_VALUE >>> 2))
                throw new InvalidObjectException("Invalid chunk length: " + l);
            final DirectChunkInteger chunk = new DirectChunkInteger(l, Chunks.allocator().getNativeMemoryAllocator());

            for (int i = 0; i < l; i++)
                chunk.writeInt(i, in.readInt());

            this.chunk = chunk;
        }
    }

}
