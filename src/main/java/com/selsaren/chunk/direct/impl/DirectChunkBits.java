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

/**
 * Packs 1-bit values (0 or 1), 64 per 64-bit bucket, in native memory; size is in bytes.
 */
public final class DirectChunkBits extends ADirectChunkPrimitiveInteger implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param chunkSize the number of values, rounded up to a multiple of 64
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkBits(int chunkSize, INativeMemoryAllocator allocator) {
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Rounds up to whole longs and returns bytes, e.g. 65 values give 2 longs, so 16 bytes.
	 */
	public static int computeSize(int chunkSize) {
		int buckets = chunkSize >>> 6;
		// A bucket is added only when chunkSize is not a multiple of 64; 0 values give 0 bytes.
		buckets = (buckets << 6) != chunkSize ? buckets + 1 : buckets;
		return buckets << 3;
	}

	@Override
	public int capacity() {
		// 8 values per byte, so the capacity is rounded up to a multiple of 64.
		return size << 3;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public int readInt(int position) {
		assert 0 <= position && position < capacity();
		// Bucket byte offset is (position / 64) * 8, e.g. position 130 reads the long at offset
		// 16, bit 2.
		final long bucket = UNSAFE.getLong(address + ((position >>> 6) << 3));
		return (int) ((bucket >>> (position & 63)) & 1L);
	}

	@Override
	public void writeInt(int position, int value) {
		assert 0 <= position && position < capacity();
		final long offset = address + ((position >>> 6) << 3);
		final int shift = position & 63;
		// Only the low bit of the value is stored; the read-modify-write is not atomic.
		final long bucket = UNSAFE.getLong(offset);
		// The target bit is cleared and then ORed with the new one, so the other 63 bits are kept.
		UNSAFE.putLong(offset, (bucket & ~(1L << shift)) | ((value & 1L) << shift));
	}

	@Override
	public int getBoundary() {
		return 1;
	}

	@Override
	public int getOrder() {
		return 1;
	}

	/**
	 * Serialization writes a Serializer in place of the chunk, since the native block has no
	 * fields to write.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Copies the raw bytes of the block, after their count.
	 */
	private static class Serializer implements Externalizable {
		DirectChunkBits chunk;

		public Serializer() {}

		Serializer(DirectChunkBits chunk) {
			this.chunk = chunk;
		}

		/**
		 * Deserialization yields the rebuilt chunk, not the Serializer.
		 */
		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			final DirectChunkBits chunk = this.chunk;
			final long s = chunk.size;
			// The byte count comes first, so readExternal can check it before allocating.
			out.writeLong(s);
			for (long i = 0; i < s; i++)
				out.writeByte(UNSAFE.getByte(chunk.address + i));
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			final long s = in.readLong();
			// A whole number of 8-byte buckets, whose bit count fits in an int.
			if (s < 0 || s > (Integer.MAX_VALUE >>> 3) || (s & 7L) != 0)
				throw new InvalidObjectException("Invalid chunk size: " + s);
			// s bytes hold s * 8 values, so computeSize gives back exactly s bytes. The memory
			// comes from the current Chunks allocator, not from the allocator of the written
			// chunk.
			final DirectChunkBits chunk = new DirectChunkBits((int) (s << 3), Chunks.allocator().getNativeMemoryAllocator());
			for (int i = 0; i < s; i++)
				UNSAFE.putByte(chunk.address + i, in.readByte());
			this.chunk = chunk;
		}
	}

}
