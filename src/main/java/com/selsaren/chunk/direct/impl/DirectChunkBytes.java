/*
 * Keeps one unsigned 8-bit integer per position in native memory, read and written with
 * single-byte UNSAFE calls at address plus position. Serialization replaces the chunk with a
 * Serializer that streams the byte length and the raw bytes, then rebuilds a new chunk from them.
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
 * A byte columns stored in native memory.
 */
public final class DirectChunkBytes extends ADirectChunkPrimitiveInteger implements Serializable {

	private static final long serialVersionUID = -190386570963298211L;

	public DirectChunkBytes(int chunkSize, INativeMemoryAllocator allocator) {
		super(chunkSize, allocator);
	}

	/**
	 * One byte per position, so capacity equals the byte length.
	 */
	@Override
	public int capacity() {
		return size;
	}

	@Override
	public boolean isNull(int position) {
		return false;
	}

	/**
	 * Masks with 0xFF so the stored byte reads back as 0 to 255; a stored byte of -1 reads as 255.
	 */
	@Override
	public int readInt(int position) {
		assert 0 <= position && position < capacity();
		return UNSAFE.getByte(address + position) & 0xFF;
	}

	/**
	 * Keeps only the low 8 bits: writing 300 stores 44, which is what readInt then returns.
	 */
	@Override
	public void writeInt(int position, int value) {
		assert 0 <= position && position < capacity() : position + " " + capacity();
		UNSAFE.putByte(address + position, (byte) value);
	}

	/**
	 * The largest value a position can hold, matching the 0xFF mask in readInt.
	 */
	@Override
	public int getBoundary() {
		return 255;
	}

	/**
	 * Number of bits used per value.
	 */
	@Override
	public int getOrder() {
		return 8;
	}

	@Override
	public void reset() {}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		// Puts a Serializer into the stream in place of this chunk.
		return new Serializer(this);
	}

	private static class Serializer implements Externalizable {
		DirectChunkBytes chunk;

		public Serializer() {}

		Serializer(DirectChunkBytes col) {
			this.chunk = col;
		}

		/**
		 * Returns the rebuilt chunk in place of the Serializer after reading.
		 */
		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkBytes chunk = this.chunk;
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
			// Rejects negative lengths and any length that would not fit the int cast below.
			if (size < 0 || size > Integer.MAX_VALUE) {
				throw new InvalidObjectException("Invalid chunk size: " + size);
			}

			// Creates the new chunk
			DirectChunkBytes chunk = new DirectChunkBytes((int) size, Chunks.allocator().getNativeMemoryAllocator());

			// Reads all the data
			for (int i = 0; i < size; i++) {
				UNSAFE.putByte(chunk.address + i, in.readByte());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}
}
