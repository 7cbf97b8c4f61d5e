/*
 * Exposes one object, possibly null, at every position. isNull reflects whether that object is
 * null, transfer writes the same reference into each destination row, and write throws.
 */
package com.selsaren.chunk.impl;

import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;

/**
 * Chunk containing a single object.
 *
 *
 * @param <K> Type handled by the chunk.
 */
public class ChunkSingleObject<K> extends AChunk<K> {
	protected final K value;

	/**
	 * Chunk containing a single object.
	 * @param value Object contained in the chunk.
	 */
	public ChunkSingleObject(K value) {
		this.value = value;
	}

	@Override
	public int capacity() {
		// The capacity reported is the largest int, since every position yields the held value.
		// Code looping up to capacity must special-case this, as Chunks.toString does by printing
		// a single entry.
		return Integer.MAX_VALUE;
	}

	@Override
	public K read(int p) {
		return value;
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		K value = this.value;
		for (int i = 0; i < numRows; i++) {
			// Uses the same pair layout as the int variant: odd indices carry destination rows,
			// and the same reference is written to each.
			int to = rowsMapping[(i << 1) + 1];
			destination.write(to, destinationColumn, value);
		}
	}

	@Override
	public void reset() {
		// nothing
	}

	@Override
	public Runnable destroy() {
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return 0;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// A fixed 24-byte estimate, independent of how many positions are read.
		return 24L;
	}

	@Override
	public void write(int p, Object v) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support writing");
	}

	@Override
	public boolean isNull(int p) {
		return value == null;
	}

	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public boolean isDead() {
		return false;
	}

}
