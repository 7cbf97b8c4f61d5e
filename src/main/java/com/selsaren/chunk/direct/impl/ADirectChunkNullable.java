package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.array.impl.ArrayChunkNullable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Direct chunk that keeps one null flag per position, 64 to a long on the heap as
 * {@link ArrayChunkNullable} lays them out. Every position starts null; a write of a value clears
 * its flag.
 *
 * @param <K> the element type of the chunk
 */
public abstract class ADirectChunkNullable<K> extends ADirectChunk<K> implements IArrayNullable {

	/** The flags: a 0 bit means null */
	protected final long[] nullable;

	/**
	 * @param size the size of the value block in bytes
	 * @param capacity the number of positions
	 * @param allocator the allocator of the value block
	 */
	protected ADirectChunkNullable(int size, int capacity, INativeMemoryAllocator allocator) {
		// The value block starts zeroed, but the flags make every position read null until a value
		// is written.
		super(size, allocator);
		this.nullable = ArrayChunkNullable.createNullable(capacity);
	}

	@Override
	public boolean isNull(int position) {
		return ArrayChunkNullable.isNull(nullable, position);
	}

	/**
	 * Marks the position null.
	 */
	protected void markNull(int position) {
		ArrayChunkNullable.setNull(nullable, position);
	}

	/**
	 * Marks the position as holding a value.
	 */
	protected void markNotNull(int position) {
		ArrayChunkNullable.setNotNull(nullable, position);
	}

	/**
	 * Makes every position null again.
	 */
	@Override
	public void reset() {
		// Only the flags are cleared. The old values stay in native memory, hidden behind the
		// flags.
		ArrayChunkNullable.clear(nullable);
	}

	/**
	 * Reads the flags that {@link #writeFlags(DataOutput)} wrote.
	 */
	protected void readFlags(DataInput in) throws IOException {
		// Exactly nullable.length longs are read, so the stream must come from a chunk of the same
		// capacity.
		for (int i = 0; i < nullable.length; i++) {
			nullable[i] = in.readLong();
		}
	}

	/**
	 * Writes the flags, one long per 64 positions.
	 */
	protected void writeFlags(DataOutput out) throws IOException {
		for (int i = 0; i < nullable.length; i++) {
			out.writeLong(nullable[i]);
		}
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The flags reference and array
		return super.getOnHeapMemoryUsed() + 8L + 16L + 8L * nullable.length;
	}

}
