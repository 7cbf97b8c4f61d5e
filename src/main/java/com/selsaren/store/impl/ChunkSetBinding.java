/*
 * Groups one chunk binding per listed column, pairing source and destination at the same column
 * index. Each transfer or copy call fans out over all of them in list order.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IChunkBinding;
import com.selsaren.chunk.impl.Chunks;

/**
 * Binding between the given columns of two {@link ChunkSet}s.
 */
public class ChunkSetBinding implements IChunkBinding {

	/** Underlying bindings */
	final IChunkBinding[] bindings;

	public ChunkSetBinding(ChunkSet src, ChunkSet dest, int[] columns) {
		final IChunkBinding[] bindings = new IChunkBinding[columns.length];
		for (int i = 0; i < columns.length; ++i) {
			final int c = columns[i];
			// Both sets must have a column at index c. The bindings are made once here and reused
			// by every later call.
			bindings[i] = Chunks.bind(src.getColumn(c), dest.getColumn(c));
		}
		this.bindings = bindings;
	}

	@Override
	public void transferContiguously(int[] sourceRows, int length) {
		final IChunkBinding[] bindings = this.bindings;
		for (int i = 0; i < bindings.length; ++i) {
			bindings[i].transferContiguously(sourceRows, length);
		}
	}

	@Override
	public void transfer(int[] rowsMapping, int length) {
		final IChunkBinding[] bindings = this.bindings;
		for (int i = 0; i < bindings.length; ++i) {
			bindings[i].transfer(rowsMapping, length);
		}
	}
	@Override
	public void copy(int srcPos, int destPos, int length) {
		final IChunkBinding[] bindings = this.bindings;
		for (int i = 0; i < bindings.length; ++i) {
			bindings[i].copy(srcPos, destPos, length);
		}
	}

}
