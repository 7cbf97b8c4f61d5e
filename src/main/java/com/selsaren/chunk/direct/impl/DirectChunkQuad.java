/*
 * Packs 2-bit unsigned values, 32 per 64-bit bucket, into native memory, so each value ranges from
 * 0 to 3. computeSize turns a requested count into whole buckets of bytes. capacity reports four
 * values per allocated byte, which can exceed the requested count. Reads and writes locate the
 * bucket at position divided by 32, times eight bytes. Serialization writes the raw bytes and
 * checks the byte count when reading.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.Chunks;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

public final class DirectChunkQuad extends ADirectChunkPrimitiveInteger implements Serializable {

    public DirectChunkQuad(int chunkSize, INativeMemoryAllocator allocator) {
        super(computeSize(chunkSize), allocator);
    }

    // Number of bytes needed: one 64-bit bucket per 32 values, rounded up
    public static int computeSize(int chunkSize) {
        // For example, 33 values gives l = 1, which is rounded up to 2 buckets, so 16 bytes and a
        // capacity of 64.
        int l = chunkSize >>> 5;
        l = ((l << 5) != chunkSize) ? (l + 1) : l;
        return l << 3;
    }

    @Override
    public int capacity() {
        return size << 2;
    }


    @Override
    public boolean isNull(int position) {
        return false;
    }

    @Override
    public int readInt(int position) {
        assert 0 <= position && position < capacity();

        long bucket = UNSAFE.getLong(address + ((position >>> 5) << 3));
        final int index = position & 0x007f;            // index of the 2-bit value in the 64-bit long
        // Java uses only the low six bits of a long shift distance, so the effective shift is
        // twice position mod 32. Position 37 reads bucket 1 at byte offset 8; index 37 gives shift
        // 74, which acts as 10, selecting bits 10 and 11.
        final int shift = (index << 1);                 // shift of the bits in the 64-bit long

        return (int) ((bucket >>> shift) & 0x3);        // get the 2 bits
    }

    @Override
    public void writeInt(int position, int value) {
        final int index = position & 0x007f;                // index of the 2-bit value in the 64-bit long
        final int shift = (index << 1);                     // shift of the bits in the 64-bit long

        long mask = ~(((long) 0x3) << shift);               // bitmask to select the bits to be replaced by the value in the 64-bit long
        // Only the low two bits of value are kept, so writing 5 stores 1.
        long contribute = ((long) (value & 0x3)) << shift;  // 64-bit long containing the new value

        // The whole 64-bit bucket is read, patched and written back as a plain read-modify-write
        // rather than an atomic update.
        long oldBucket = UNSAFE.getLong(address + ((position >>> 5) << 3));
        long newBucket = ((oldBucket & mask) | contribute); // bitwise updating
        UNSAFE.putLong(address + ((position >>> 5) << 3), newBucket);
    }

    @Override
    public int getBoundary() {
        return 3;
    }

    @Override
    public int getOrder() {
        return 2;
    }

    /**
     * Renders b as exactly 32 binary digits with zeros on the left; for example, 5 becomes 29
     * zeros followed by 101.
     */
    protected static String binaryString(int b) {
        String s = Integer.toBinaryString(b);
        int nb = s.length();
        StringBuffer buffer = new StringBuffer();
        if (s.length() <= 32) {

            for (int i = 0; i < 32 - nb; i++)
                buffer.append('0');

            buffer.append(s);
            return buffer.toString();
        } else {
            return s.substring(nb - 32);
        }
    }

    Object writeReplace() throws ObjectStreamException {
        return new Serializer(this);
    }

    private static class Serializer implements Externalizable {
        DirectChunkQuad chunk;

        public Serializer() {}

        Serializer(DirectChunkQuad chunk) {
            this.chunk = chunk;
        }

        Object readResolve() throws ObjectStreamException {
            return chunk;
        }


        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            final DirectChunkQuad chunk = this.chunk;

            final long s = chunk.size;

            // Format: the byte count as a long, then each raw byte of the buckets.
            out.writeLong(s);
            for (long i = 0; i < s; i++)
                out.writeByte(UNSAFE.getByte(chunk.address + i));
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            final long s = in.readLong();
            // Accepts only byte counts that computeSize reproduces from four values per byte,
            // which means multiples of eight. 16 gives 64 values and maps back to 16, while 12
            // gives 48 values, rounds up to 16 and is rejected.
            if (s < 0 || s > (Integer.MAX_VALUE >>> 2) || computeSize((int)(s << 2)) != s)
                throw new InvalidObjectException("Invalid chunk size: " + s);
            final DirectChunkQuad chunk = new DirectChunkQuad((int)(s << 2), Chunks.allocator().getNativeMemoryAllocator());

            for (int i = 0; i < s; i++)
                UNSAFE.putByte(chunk.address + i, in.readByte());

            this.chunk = chunk;
        }
    }

}
