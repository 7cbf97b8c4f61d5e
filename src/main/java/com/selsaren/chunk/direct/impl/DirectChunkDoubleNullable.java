/*
 * Stores one double per position in native memory, eight bytes each, alongside null flags managed
 * by the parent class. Every write of a number first marks the position not null. A null write
 * only sets the flag and leaves the stored bytes as they were, so reads check the flag before the
 * value. Serialization streams the element count, then the flags, then only the non-null values,
 * and reading must follow the same order to know which positions have a value in the stream.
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
public class DirectChunkDoubleNullable extends ADirectChunkNullable<Double> implements IChunkDouble, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Passes both the byte length, 8 per element, and the element count to the parent.
	 */
	public DirectChunkDoubleNullable(int size, INativeMemoryAllocator allocator) {
		super(size << 3, size, allocator);
	}

	@Override
	public int capacity() {
		return size >>> 3; // Divide by 8
	}

	@Override
	public double readDouble(int position) {
		assert 0 <= position && position < capacity();
		return UNSAFE.getDouble(address + (position << 3));
	}

	/**
	 * Null positions come back as null; the others are boxed from readDouble.
	 */
	@Override
	public Double read(int position) {
		return isNull(position) ? null : readDouble(position);
	}

	/**
	 * markNotNull runs before the store so that a position which was null becomes readable.
	 */
	@Override
	public void writeDouble(int position, double value) {
		assert 0 <= position && position < capacity();
		markNotNull(position);
		UNSAFE.putDouble(address + (position << 3), value);
	}

	/**
	 * A null value only flips the flag; a non-null value must be a Double or the cast throws.
	 */
	@Override
	public void write(int position, Object value) {
		if (value == null) {
			markNull(position);
		} else {
			writeDouble(position, (Double) value);
		}
	}

	/**
	 * A null position counts as the start of a sum: null plus 2.5 leaves 2.5, while 1.0 plus 2.5
	 * leaves 3.5.
	 */
	@Override
	public void addDouble(int position, double addedValue) {
		if (isNull(position)) {
			writeDouble(position, addedValue);
		} else {
			writeDouble(position, readDouble(position) + addedValue);
		}
	}

	/**
	 * rowsMapping holds (source, destination) pairs; nulls go through the generic write so the
	 * destination records a null rather than a number.
	 */
	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		int j = 0;
		for (int i = 0; i < numRows; i++) {
			int from = rowsMapping[j++];
			int to = rowsMapping[j++];
			if (isNull(from)) {
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeDouble(to, destinationColumn, readDouble(from));
			}
		}
	}

	/**
	 * Writing every position through writeDouble also clears every null flag.
	 */
	@Override
	public void fill(double value) {
		int capacity = capacity();
		for (int i = 0; i < capacity; i++) {
			writeDouble(i, value);
		}
	}

	/**
	 * Uses == on the value, so a NaN argument never matches.
	 */
	@Override
	public boolean equals(int position, double value) {
		// A null position is never equal to a number.
		return !isNull(position) && value == readDouble(position);
	}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Serialization methods.
	 */
	private static class Serializer implements Externalizable {
		DirectChunkDoubleNullable chunk;

		public Serializer() {}

		Serializer(DirectChunkDoubleNullable col) {
			this.chunk = col;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkDoubleNullable chunk = this.chunk;
			// Stream layout is the int count, then the flags, then one double per non-null
			// position; with 3 positions and position 1 null, two doubles follow the flags.
			int length = chunk.capacity();

			// Writes the length
			out.writeInt(length);

			// Writes the flags
			chunk.writeFlags(out);

			// Writes only non null elements.
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i))
					out.writeDouble(chunk.readDouble(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// Retrieves the size
			int length = in.readInt();
			// The limit keeps length * 8 within int range for the constructor.
			if (length < 0 || length > (Integer.MAX_VALUE >>> 3)) {
				throw new InvalidObjectException("Invalid chunk length: " + length);
			}

			// Creates the new chunk
			DirectChunkDoubleNullable chunk = new DirectChunkDoubleNullable(length, Chunks.allocator().getNativeMemoryAllocator());

			// Reads the flags
			chunk.readFlags(in);

			// Reads all the elements
			for (int i = 0; i < length; i++) {
				// The flags are already read, so isNull tells which positions have a double
				// waiting in the stream; reading one for a null position would shift every later
				// value.
				if (!chunk.isNull(i))
					chunk.writeDouble(i, in.readDouble());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}

}
