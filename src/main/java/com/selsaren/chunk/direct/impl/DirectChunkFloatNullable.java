/*
 * Stores one float per position in native memory, four bytes each, alongside null flags managed by
 * the parent class. Writing a number marks the position not null first. Writing null only sets the
 * flag, so reads and equals consult the flag before the bytes. Serialization streams the element
 * count, then the flags, then only the non-null values, and reading relies on the same order to
 * know which values the stream holds.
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
public class DirectChunkFloatNullable extends ADirectChunkNullable<Float> implements IChunkFloat, Serializable {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * Passes both the byte length, 4 per element, and the element count to the parent.
	 */
	public DirectChunkFloatNullable(int size, INativeMemoryAllocator allocator) {
		super(size << 2, size, allocator);
	}

	@Override
	public int capacity() {
		return size >>> 2; // Divide by 4
	}

	@Override
	public float readFloat(int position) {
		assert 0 <= position && position < capacity();
		return UNSAFE.getFloat(address + (position << 2));
	}

	/**
	 * Null positions come back as null; the others are boxed from readFloat.
	 */
	@Override
	public Float read(int position) {
		return isNull(position) ? null : readFloat(position);
	}

	/**
	 * markNotNull runs before the store so that a position which was null becomes readable.
	 */
	@Override
	public void writeFloat(int position, float value) {
		assert 0 <= position && position < capacity();
		markNotNull(position);
		UNSAFE.putFloat(address + (position << 2), value);
	}

	/**
	 * A null value only flips the flag; a non-null value must be a Float or the cast throws.
	 */
	@Override
	public void write(int position, Object value) {
		if(value == null) {
			markNull(position);
		} else {
			writeFloat(position, (Float) value);			
		}
	}

	/**
	 * A null position starts the sum: null plus 1.5f leaves 1.5f, while 2.0f plus 1.5f leaves
	 * 3.5f.
	 */
	@Override
	public void addFloat(int position, float addedValue) {
		if (isNull(position)) {
			writeFloat(position, addedValue);
		} else {
			writeFloat(position, readFloat(position) + addedValue);			
		}
	}

	/**
	 * rowsMapping holds (source, destination) pairs; nulls go through the generic write so the
	 * destination records a null.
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
				destination.writeFloat(to, destinationColumn, readFloat(from));
			}
		}
	}

	/**
	 * Writing every position through writeFloat also clears every null flag.
	 */
	@Override
	public void fill(float value) {
		int capacity = capacity();
		for (int i = 0; i < capacity; i++) {
			writeFloat(i, value);
		}
	}

	/**
	 * A null position never matches; otherwise == is used, so NaN never matches either.
	 */
	@Override
	public boolean equals(int position, float value) {
		return !isNull(position) && value == readFloat(position);
	}

	// Serialisation methods

	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Serialization methods.
	 */
	private static class Serializer implements Externalizable {
		DirectChunkFloatNullable chunk;

		public Serializer() {}

		Serializer(DirectChunkFloatNullable col) {
			this.chunk = col;
		}

		Object readResolve() throws ObjectStreamException {
			return chunk;
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {

			DirectChunkFloatNullable chunk = this.chunk;
			// Stream layout is the int count, then the flags, then one float per non-null
			// position, so the number of floats equals the number of non-null positions.
			int length = chunk.capacity();

			// Writes the length
			out.writeInt(length);

			// Writes the flags
			chunk.writeFlags(out);

			// Writes only non null elements.
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i))
					out.writeFloat(chunk.readFloat(i));
			}
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

			// Retrieves the size
			int length = in.readInt();
			// Bounds length so that length * 4 fits an int in the constructor.
			if (length < 0 || length > (Integer.MAX_VALUE >>> 2)) {
				throw new InvalidObjectException("Invalid chunk length: " + length);
			}

			// Creates the new chunk
			DirectChunkFloatNullable chunk = new DirectChunkFloatNullable(length, Chunks.allocator().getNativeMemoryAllocator());

			// Reads the flags
			chunk.readFlags(in);

			// Reads all the elements
			for (int i = 0; i < length; i++) {

				// The flags are already read, so only positions marked not null take a float from
				// the stream; taking one for a null position would misalign every later value.
				if (!chunk.isNull(i))
					chunk.writeFloat(i, in.readFloat());
			}

			// Sets the final value
			this.chunk = chunk;
		}
	}

}
