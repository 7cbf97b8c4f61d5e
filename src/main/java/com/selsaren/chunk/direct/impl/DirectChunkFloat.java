/*
 * Stores one float per position in native memory, four bytes each, at byte offset position * 4.
 * The typed and boxed accessors, the additive update, fill and transfer all pass through readFloat
 * and writeFloat, and readDouble widens the float it reads. Serialization swaps the chunk for a
 * Serializer that streams the element count and each value; reading builds a new chunk from the
 * allocator that Chunks supplies.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkFloat;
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
 * A float chunk stored in native memory.
 */
public class DirectChunkFloat extends ADirectChunk<Float> implements IChunkFloat, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * The argument is an element count; the parent gets the byte length, 4 per float.
	 */
	public DirectChunkFloat(int size, INativeMemoryAllocator allocator) {
		super(size << 2, allocator);
	}

	@Override
	public int capacity() {
		return size >>> 2; // Divide by 4
	}

	/**
	 * Position 3 reads the four bytes starting at address + 12.
	 */
	@Override
	public float readFloat(int position) {
		assert 0 <= position && position < capacity();
		return UNSAFE.getFloat(address + (position << 2));
	}

	/**
	 * Widens the stored float; the result is exact because every float is representable as a
	 * double.
	 */
	@Override
	public double readDouble(int position) {
		return readFloat(position);
	}

	@Override
	public Float read(int position) {
		return readFloat(position);
	}

	@Override
	public void writeFloat(int position, float value) {
		assert 0 <= position && position < capacity();
		UNSAFE.putFloat(address + (position << 2), value);
	}

	@Override
	public void write(int position, Object value) {
		writeFloat(position, (Float) value);
	}

	/**
	 * Reads and then writes as two separate calls; the sum is computed in float precision.
	 */
	@Override
	public void addFloat(int position, float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

	/**
	 * No null state exists, so every position is treated as a number.
	 */
	@Override
	public boolean isNull(int position) {
		return false;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	/**
	 * Reads (source, destination) pairs from rowsMapping, using 2 * numRows entries.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			destination.writeFloat(to, destinationColumn, readFloat(from));
		}
	}

	/**
	 * The zero case fills the bytes in one call; other values are written position by position
	 * across the full capacity.
	 */
	@Override
	public void fill(float value) {
		// Only all-zero bytes encode a float value (0.0f) directly
		if (value == 0) {
			initialize((byte) value);
		} else {
			int capacity = capacity();
			for (int i = 0; i < capacity; i++) {
				writeFloat(i, value);
			}
		}
	}

	/**
	 * Uses ==, so NaN never matches, and 0.0f matches -0.0f.
	 */
	@Override
	public boolean equals(int position, float value) {
		return value == readFloat(position);
	}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		// Puts a Serializer into the stream in place of this chunk.
		return new Serializer(this);
	}

	/**
	 * Serialization methods.
	 */
	private static class Serializer implements Externalizable {
		DirectChunkFloat chunk;

		public Serializer() {}

		Serializer(DirectChunkFloat col) {
			this.chunk = col;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkFloat chunk = this.chunk;
			// The stream holds the element count as an int, followed by that many floats.
			int length = chunk.capacity();

			// Writes the length
			out.writeInt(length);

			// Writes the values
			for (int i = 0; i < length; ++i) {
				out.writeFloat(chunk.readFloat(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// Retrieves the size
			int length = in.readInt();
			// Bounds length so that length * 4 still fits an int in the constructor.
			if (length < 0 || length > (Integer.MAX_VALUE >>> 2)) {
				throw new InvalidObjectException("Invalid chunk length: " + length);
			}

			// Creates the new chunk
			DirectChunkFloat chunk = new DirectChunkFloat(length, Chunks.allocator().getNativeMemoryAllocator());

			// Reads all the values
			for (int i = 0; i < length; i++) {
				chunk.writeFloat(i, in.readFloat());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}

}
