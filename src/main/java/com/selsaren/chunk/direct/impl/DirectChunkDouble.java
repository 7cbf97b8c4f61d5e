/*
 * Stores one double per position in native memory, eight bytes each, at byte offset position * 8.
 * The typed and boxed accessors, the additive update, fill and transfer all pass through
 * readDouble and writeDouble. Serialization swaps the chunk for a Serializer that streams the
 * element count and each value; reading builds a new chunk from the allocator that Chunks
 * supplies.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkDouble;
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
 * A double chunk stored in native memory.
 */
public class DirectChunkDouble extends ADirectChunk<Double> implements IChunkDouble, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * The argument is an element count; the parent gets the byte length, 8 per double.
	 */
	public DirectChunkDouble(int size, INativeMemoryAllocator allocator) {
		super(size << 3, allocator);
	}

	/**
	 * Converts the byte length back to elements: 80 bytes give 10 doubles.
	 */
	@Override
	public int capacity() {
		return size >>> 3; // Divide by 8
	}

	/**
	 * Position 3 reads the eight bytes starting at address + 24.
	 */
	@Override
	public double readDouble(int position) {
		assert 0 <= position && position < capacity();
		return UNSAFE.getDouble(address + (position << 3));
	}

	@Override
	public Double read(int position) {
		return readDouble(position);
	}

	@Override
	public void writeDouble(int position, double value) {
		assert 0 <= position && position < capacity();
		UNSAFE.putDouble(address + (position << 3), value);
	}

	/**
	 * Stores the float widened to a double.
	 */
	@Override
	public void writeFloat(int position, float value) {
		writeDouble(position, value);
	}

	@Override
	public void write(int position, Object value) {
		writeDouble(position, (Double) value);
	}

	/**
	 * Reads the current value and writes the sum back as two separate calls.
	 */
	@Override
	public void addDouble(int position, double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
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
			destination.writeDouble(to, destinationColumn, readDouble(from));
		}
	}

	/**
	 * The zero case fills the bytes in one call; any other value is written position by position
	 * across the full capacity.
	 */
	@Override
	public void fill(double value) {
		// Only all-zero bytes encode a double value (0.0) directly
		if (value == 0) {
			initialize((byte) value);
		} else {
			int capacity = capacity();
			for (int i = 0; i < capacity; i++) {
				writeDouble(i, value);
			}
		}
	}

	/**
	 * Uses ==, so a NaN argument never matches, and 0.0 matches -0.0.
	 */
	@Override
	public boolean equals(int position, double value) {
		return value == readDouble(position);
	}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		// Puts a Serializer into the stream in place of this chunk, so the values are copied out
		// of native memory.
		return new Serializer(this);
	}

	/**
	 * Serialization methods.
	 */
	private static class Serializer implements Externalizable {
		DirectChunkDouble chunk;

		/**
		 * Public no-argument constructor required by Externalizable.
		 */
		public Serializer() {}

		Serializer(DirectChunkDouble col) {
			this.chunk = col;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkDouble chunk = this.chunk;
			// The stream holds the element count as an int, followed by that many doubles.
			int length = chunk.capacity();

			// Writes the length
			out.writeInt(length);

			// Writes the values
			for (int i = 0; i < length; ++i) {
				out.writeDouble(chunk.readDouble(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// Retrieves the size
			int length = in.readInt();
			// The limit keeps length * 8 within int range for the constructor, which shifts length
			// left by 3.
			if (length < 0 || length > (Integer.MAX_VALUE >>> 3)) {
				throw new InvalidObjectException("Invalid chunk length: " + length);
			}

			// Creates the new chunk
			DirectChunkDouble chunk = new DirectChunkDouble(length, Chunks.allocator().getNativeMemoryAllocator());

			// Reads all the values
			for (int i = 0; i < length; i++) {
				chunk.writeDouble(i, in.readDouble());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}

}
