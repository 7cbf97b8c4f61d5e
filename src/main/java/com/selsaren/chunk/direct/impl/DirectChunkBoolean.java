/*
 * Stores booleans as single bits in a native memory block grouped into 64-bit buckets, so each
 * position maps to one bucket read with UNSAFE and one bit inside it. The boxed read and write,
 * equals and transfer all delegate to readBoolean and writeBoolean. Serialization swaps the chunk
 * for a Serializer that writes the raw bytes, then rebuilds a fresh chunk from them on reading.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkBoolean;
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

/**
 * A chunk of boolean stored in native memory.
 */
public final class DirectChunkBoolean extends ADirectChunk<Boolean> implements IChunkBoolean, Serializable {

	/**
	 * The size argument counts positions, that is bits; the parent receives the rounded byte
	 * length from computeSize.
	 */
	public DirectChunkBoolean(int size, INativeMemoryAllocator allocator) {
		super(computeSize(size), (byte) 0, allocator);
	}

	/**
	 * Rounds the bit count up to whole 64-bit buckets and returns their byte length: for 100 bits,
	 * 100 >>> 6 is 1, and 1 << 6 is 64, which differs from 100, so there are 2 buckets and 16
	 * bytes.
	 */
	public static int computeSize(int size) {
		int buckets = size >>> 6; // We divide by 64
		buckets = buckets << 6 != size ? buckets + 1 : buckets;
		return 8 * buckets;
	}

	/**
	 * Counts bits from the byte length, so it can exceed the size asked for: asking for 100 gives
	 * 128.
	 */
	@Override
	public int capacity() {
		return size << 3; // *8
	}

	/**
	 * No null state exists; every position holds true or false.
	 */
	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public Boolean read(int position) {
		return readBoolean(position);
	}

	/**
	 * Position 70 lands in bucket 1 at byte offset 8 and bit 6, and the result is that bit of the
	 * 64-bit word.
	 */
	@Override
	public boolean readBoolean(int position) {
		assert 0 <= position && position < capacity();

		// Extracts the relevant bucket
		int pos = position >>> 6; // Divides by 64
		int offset = pos << 3; // Multiply by 8
		int shift = position & 0x3f; // position modulo 64

		long bucket = UNSAFE.getLong(address + offset);
		return (1 == ((bucket >>> shift) & 1));
	}

	/**
	 * Clears the target bit with the mask, then ORs in the new one, so the other 63 bits of the
	 * bucket keep their values.
	 */
	@Override
	public void writeBoolean(int position, boolean value) {
		assert 0 <= position && position < capacity();

		int pos = position >>> 6; // Divides by 64
		int offset = pos << 3; // Multiply by 8
		int shift = position & 0x3f; // position modulo 64
		long mask = ~(1L << shift);
		long bit = value ? (1L << shift) : 0;

		long before = UNSAFE.getLong(address + offset);
		long after = (before & mask) | bit;

		// Updates the relevant bucket
		UNSAFE.putLong(address + offset, after);
	}

	@Override
	public void write(int position, Object value) {
		writeBoolean(position, (Boolean) value);
	}

	@Override
	public boolean equals(int position, boolean value) {
		return readBoolean(position) == value;
	}

	/**
	 * Sets every byte, so with -1 every bit is 1 and every position reads true, including the
	 * padding past the requested size.
	 */
	@Override
	public void fill(boolean value) {
		if (value) {
			UNSAFE.setMemory(address, size, (byte) -1);
		} else {
			UNSAFE.setMemory(address, size, (byte) 0);
		}
	}

	@Override
	public void reset() {
		fill(false);
	}

	/**
	 * rowsMapping is read as consecutive (source, destination) pairs, so it needs at least 2 *
	 * numRows entries; pair k sits at indices 2k and 2k+1.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			destination.writeBoolean(to, destinationColumn, readBoolean(from));
		}
	}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		// Puts a Serializer into the stream in place of this chunk, so the stream carries the
		// bytes copied out of native memory.
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {
		DirectChunkBoolean chunk;

		/**
		 * Externalizable needs this public no-argument constructor to create the instance before
		 * readExternal fills it.
		 */
		public Serializer() {}

		Serializer(DirectChunkBoolean col) {
			this.chunk = col;
		}

		/**
		 * Hands back the rebuilt chunk in place of the Serializer once reading is done.
		 */
		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkBoolean chunk = this.chunk;
			// The stream holds the byte length as a long, followed by exactly that many raw bytes.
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
			// The byte count must still fit an int once multiplied by 8, because the constructor
			// takes bits; 16 bytes become 128 bits, and computeSize turns them back into 16 bytes.
			if (size < 0 || size > (Integer.MAX_VALUE >>> 3)) {
				throw new InvalidObjectException("Invalid chunk size: " + size);
			}

			// Creates the new chunk
			DirectChunkBoolean chunk = new DirectChunkBoolean((int) (size << 3), Chunks.allocator().getNativeMemoryAllocator());

			// Reads all the data
			for (int i = 0; i < size; i++) {
				UNSAFE.putByte(chunk.address + i, in.readByte());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}

}
