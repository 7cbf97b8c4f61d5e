package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IMatchProcedure;

import java.util.Arrays;

/**
 * Growable bitmap of row ids, stored in chunks of {@link #CHUNK_SIZE} bits that are only allocated
 * once a bit in them is set. Setting a bit past the current capacity grows the bitmap; reading a
 * bit past it reads false. It is not thread safe.
 */
public class ChunkedBitmap implements Cloneable {

	/** Base-2 logarithm of the number of bits in a chunk */
	protected static final int CHUNK_SHIFT = 16;

	/** The number of bits in a chunk */
	protected static final int CHUNK_SIZE = 1 << CHUNK_SHIFT;

	/** The number of 64-bit words in a chunk */
	protected static final int WORDS_PER_CHUNK = CHUNK_SIZE >>> 6;

	/** The chunks of words, null where no bit is set */
	protected long[][] chunks;

	/**
	 * @param initialSize the number of bits to make room for at first
	 */
	public ChunkedBitmap(int initialSize) {
		// Only the array of slots is allocated here; chunks come on the first set in them. For
		// example, initialSize 100000 gives 2 slots, and 0 gives 1.
		this.chunks = new long[Math.max(1, chunkCount(initialSize))][];
	}

	/**
	 * @return the number of chunks that hold the given number of bits
	 */
	protected static int chunkCount(int bits) {
		// Long arithmetic keeps the rounding up from overflowing near Integer.MAX_VALUE. 65536
		// bits give 1 chunk and 65537 give 2.
		return (int) ((bits + (long) CHUNK_SIZE - 1) >>> CHUNK_SHIFT);
	}

	/**
	 * Sets the bit of the row to 1, growing the bitmap if needed.
	 *
	 * @param row a non-negative row id
	 */
	public void set(int row) {
		final int chunkId = row >>> CHUNK_SHIFT;
		if (chunkId >= chunks.length) {
			// Grows to twice the slots, or to chunkId + 1 when that is larger.
			chunks = Arrays.copyOf(chunks, Math.max(chunkId + 1, chunks.length << 1));
		}
		long[] chunk = chunks[chunkId];
		if (chunk == null) {
			chunks[chunkId] = chunk = new long[WORDS_PER_CHUNK];
		}
		// Java uses only the low 6 bits of a long shift distance, so 1L << row is the bit row &
		// 63. For example, row 70000 is chunk 1, word 69, bit 48.
		chunk[(row & (CHUNK_SIZE - 1)) >>> 6] |= 1L << row;
	}

	/**
	 * @param row a row id
	 * @return true if the bit of the row is set, false for rows outside the bitmap
	 */
	public boolean get(int row) {
		final int chunkId = row >>> CHUNK_SHIFT;
		if (chunkId >= chunks.length) {
			return false;
		}
		final long[] chunk = chunks[chunkId];
		return chunk != null && (chunk[(row & (CHUNK_SIZE - 1)) >>> 6] & (1L << row)) != 0L;
	}

	/**
	 * Sets in this bitmap every bit that is set in the other one; the other one is unchanged.
	 *
	 * @param other the bits to add
	 */
	public void or(ChunkedBitmap other) {
		final long[][] otherChunks = other.chunks;
		if (otherChunks.length > chunks.length) {
			// Grows only to the length of the other bitmap, since chunks past it receive nothing.
			chunks = Arrays.copyOf(chunks, otherChunks.length);
		}
		for (int c = 0; c < otherChunks.length; c++) {
			final long[] source = otherChunks[c];
			if (source != null) {
				final long[] target = chunks[c];
				if (target == null) {
					// The chunk is cloned so that later sets on either bitmap do not show in the
					// other.
					chunks[c] = source.clone();
				} else {
					for (int w = 0; w < WORDS_PER_CHUNK; w++) {
						target[w] |= source[w];
					}
				}
			}
		}
	}

	/**
	 * Calls the procedure on each set bit in increasing order, until it returns false.
	 *
	 * @param procedure the procedure called with the row of each set bit
	 */
	public void forEachBit(IMatchProcedure procedure) {
		final long[][] chunks = this.chunks;
		for (int c = 0; c < chunks.length; c++) {
			final long[] chunk = chunks[c];
			if (chunk == null) {
				continue;
			}
			for (int w = 0; w < WORDS_PER_CHUNK; w++) {
				long word = chunk[w];
				while (word != 0L) {
					// The chunk offset is computed as a long. For example, chunk 1, word 69, bit
					// 48 gives row 70000.
					final long row = ((long) c << CHUNK_SHIFT) + (w << 6) + Long.numberOfTrailingZeros(word);
					if (!procedure.match(row)) {
						return;
					}
					// Clears the lowest set bit
					word &= word - 1;
				}
			}
		}
	}

	/**
	 * Calls the procedure on each set bit in increasing order, until it returns false.
	 *
	 * @param procedure the procedure called with the row of each set bit
	 */
	public void forEachBit(com.selsaren.index.IMatchProcedure procedure) {
		// Adapts the other procedure type through a method reference.
		forEachBit((IMatchProcedure) procedure::match);
	}

	/**
	 * @return a copy of this bitmap, which later changes of either do not affect
	 */
	@Override
	public ChunkedBitmap clone() {
		try {
			final ChunkedBitmap copy = (ChunkedBitmap) super.clone();
			// super.clone shares the chunk array, so it is replaced with copies of each chunk.
			copy.chunks = new long[chunks.length][];
			for (int c = 0; c < chunks.length; c++) {
				if (chunks[c] != null) {
					copy.chunks[c] = chunks[c].clone();
				}
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

}
