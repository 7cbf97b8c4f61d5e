/*
 * Stores 4-bit integers in native memory, sixteen to a 64-bit bucket, so each access reads one
 * bucket with UNSAFE and shifts to the nibble inside it. Values wider than 4 bits keep only their
 * low bits on write. Serialization streams the raw bytes through a Serializer and rebuilds a chunk
 * from them.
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

/**
 * A chunk of 4bits integer stored in native memory.
 */
public final class DirectChunkHexa extends ADirectChunkPrimitiveInteger implements Serializable {

	/**
	 * chunkSize counts positions; the parent receives the rounded byte length from computeSize.
	 */
	public DirectChunkHexa(int chunkSize, INativeMemoryAllocator allocator) {
		super(computeSize(chunkSize), allocator);
	}

	/**
	 * Rounds up to whole buckets of 16 positions, 8 bytes each: for 20 positions, 20 >>> 4 is 1,
	 * and 16 differs from 20, so there are 2 buckets and 16 bytes.
	 */
	public static int computeSize(int chunkSize) {
		int buckets = chunkSize >>> 4; // We divide by 16
		buckets = buckets << 4 != chunkSize ? buckets + 1 : buckets;
		return 8 * buckets;
	}

	/**
	 * Two positions per byte, so 16 bytes give 32 positions, which can exceed the count asked for.
	 */
	@Override
	public int capacity() {
		return size << 1; // *2
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	/**
	 * Position 18 reads the bucket at byte offset 8, with index 2 and shift 8, and returns bits 8
	 * to 11 of that word.
	 */
	@Override
	public int readInt(int position) {
		assert 0 <= position && position < capacity();

		long bucket = UNSAFE.getLong(address + (((position >>> 4) << 3))); // (position/16)*8
		int index = position & 0xf; // position modulo 16
		int shift = index << 2; // (position modulo 16)*4

		return (int) ((0xF) & (bucket >>> shift));
	}

	/**
	 * Masks the value to its low 4 bits, so 0x1A stores 0xA, then clears the old nibble and ORs in
	 * the new one; the other 15 positions of the bucket keep their values.
	 */
	@Override
	public void writeInt(int position, int value) {
		assert 0 <= position && position < capacity();

		int index = position & 0xf; // position modulo 16
		int shift = index << 2; // (position modulo 16)*4
		long mask = ~(0xfL << shift);
		long bucketContribution = (value & 0xfL) << shift;

		long oldBucket = UNSAFE.getLong(address + (((position >>> 4) << 3))); // (position/16)*8
		long newBucket = (oldBucket & mask) | bucketContribution;

		UNSAFE.putLong(address + (((position >>> 4) << 3)), newBucket);
	}

	/**
	 * Largest storable value, 15.
	 */
	@Override
	public int getBoundary() {
		return 0xf;
	}

	/**
	 * Number of bits per value.
	 */
	@Override
	public int getOrder() {
		return 4;
	}

	/**
	 * Left-pads the binary form of b with zeros to 32 characters: 5 becomes 29 zeros followed by
	 * 101.
	 */
	protected static String binaryString(int b) {
		String binary = Integer.toBinaryString(b);
		int length = binary.length();
		StringBuffer buffer = new StringBuffer();
		if (binary.length() <= 32) {
			for (int i = 0; i < 32 - length; i++) {
				buffer.append('0');
			}
			buffer.append(binary);
			return buffer.toString();
		} else {
			return binary.substring(length - 32);
		}
	}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		// Puts a Serializer into the stream in place of this chunk.
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {
		DirectChunkHexa chunk;

		public Serializer() {}

		Serializer(DirectChunkHexa col) {
			this.chunk = col;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkHexa chunk = this.chunk;
			// The stream holds the byte length as a long, followed by that many raw bytes.
			long size = chunk.size;

			// Writes the size
			out.writeLong(size);

			// Writes the data
			for (long i = 0; i < size; ++i) {
				out.writeByte(UNSAFE.getByte(chunk.address + i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// Retrieves the size
			long size = in.readLong();
			// Bounds size so that size * 2, the position count passed to the constructor, fits an
			// int; 16 bytes become 32 positions, and computeSize returns 16 bytes again.
			if (size < 0 || size > (Integer.MAX_VALUE >>> 1)) {
				throw new InvalidObjectException("Invalid chunk size: " + size);
			}

			// Creates the new chunk
			DirectChunkHexa chunk = new DirectChunkHexa((int) (size << 1), Chunks.allocator().getNativeMemoryAllocator());

			// Reads all the data
			for (int i = 0; i < size; i++) {
				UNSAFE.putByte(chunk.address + i, in.readByte());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}
}
