package com.selsaren.bitmap.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;

import gnu.trove.list.array.TLongArrayList;

import org.junit.Test;

/**
 * The chunked bitmaps of deleted rows and the bitmap index over tuples of keys.
 */
public class BitmapTest {

	protected static long[] bits(ChunkedBitmap bitmap) {
		final TLongArrayList rows = new TLongArrayList();
		// add always returns true, so the iteration visits every bit.
		bitmap.forEachBit((IMatchProcedure) row -> rows.add(row));
		return rows.toArray();
	}

	protected static long[] bits(QFSBitmap bitmap) {
		final TLongArrayList rows = new TLongArrayList();
		bitmap.forEachBit(row -> rows.add(row));
		return rows.toArray();
	}

	@Test
	public void testDeletionsAccumulateAcrossChunks() {
		// A size of 1, yet set positions reach later chunks, so the bitmap grows on set.
		final ChunkedBitmap deletions = new ChunkedBitmap(1);
		deletions.set(3);
		// Past the initial size, in a later chunk
		deletions.set(ChunkedBitmap.CHUNK_SIZE * 2 + 64);
		assertTrue(deletions.get(3));
		assertFalse(deletions.get(4));
		// Reading far past the last chunk gives false rather than failing.
		assertFalse(deletions.get(Integer.MAX_VALUE));

		final ChunkedBitmap more = new ChunkedBitmap(10);
		more.set(ChunkedBitmap.CHUNK_SIZE * 5);
		more.set(4);
		final ChunkedBitmap before = deletions.clone();
		deletions.or(more);
		// or adds the chunks of the operand that the target lacked, and the bits come out in
		// ascending order.
		assertArrayEquals(new long[] { 3, 4, ChunkedBitmap.CHUNK_SIZE * 2 + 64, ChunkedBitmap.CHUNK_SIZE * 5 }, bits(deletions));
		// The clone and the operand are left as they were
		assertArrayEquals(new long[] { 3, ChunkedBitmap.CHUNK_SIZE * 2 + 64 }, bits(before));
		assertArrayEquals(new long[] { 4, ChunkedBitmap.CHUNK_SIZE * 5 }, bits(more));
	}

	@Test
	public void testIterationStopsWhenTheProcedureSaysSo() {
		final ChunkedBitmap bitmap = new ChunkedBitmap(200);
		bitmap.set(63);
		bitmap.set(64);
		bitmap.set(199);
		final TLongArrayList seen = new TLongArrayList();
		// add runs first, so 64 is recorded, and then 64 < 64 is false, which stops the iteration
		// before 199.
		bitmap.forEachBit((IMatchProcedure) row -> seen.add(row) && row < 64);
		assertArrayEquals(new long[] { 63, 64 }, seen.toArray());
	}

	/** Words past a bitmap's new size are cleared, so bits set later do not bring old ones back. */
	@Test
	public void testShrunkBitmapKeepsNoOldBits() {
		final Bitmap bitmap = new Bitmap();
		bitmap.set(3);
		bitmap.set(70);
		bitmap.not(0);
		bitmap.set(200);
		assertFalse(bitmap.get(70));
		// Only 200 is left, so 3 and 70 did not come back when the bitmap regrew.
		assertEquals(1, bitmap.cardinality());

		final Bitmap operand = new Bitmap();
		operand.set(1);
		for (int op = 0; op < 4; op++) {
			final Bitmap result = new Bitmap();
			// 130 lies in the third word, beyond the single word of an operand holding only bit 1.
			result.set(130);
			switch (op) {
			case 0: operand.and(operand, result); break;
			case 1: operand.or(operand, result); break;
			case 2: operand.xor(operand, result); break;
			default: operand.andNot(operand, result);
			}
			// Growing the result again must not bring back 130.
			result.set(200);
			assertFalse("operation " + op, result.get(130));
		}
	}

	/** A compressed bitmap takes bits of a word in any order and far positions, and combines fills. */
	@Test
	public void testCompressedBitmap() {
		final QFSBitmap sparse = new QFSBitmap();
		sparse.set(645);
		// 640 is lower than 645 but in the same word, since 640 / 64 = 10 and 645 / 64 = 10.
		sparse.set(640);
		// Setting a bit twice does not change the cardinality.
		sparse.set(645);
		assertArrayEquals(new long[] { 640, 645 }, bits(sparse));
		assertEquals(2, sparse.cardinality());

		final QFSBitmap far = new QFSBitmap();
		// A position above Integer.MAX_VALUE, so positions are longs.
		far.set(3_000_000_000L);
		assertArrayEquals(new long[] { 3_000_000_000L }, bits(far));

		// Two words of ones, and the same words but three bits
		final QFSBitmap ones = new QFSBitmap();
		final QFSBitmap holes = new QFSBitmap();
		// Bits 64 to 191 fill words 1 and 2. The three holes all fall in word 2, so only that word
		// of holes is partial.
		for (int i = 64; i < 192; i++) {
			ones.set(i);
			if (i != 140 && i != 161 && i != 178) {
				holes.set(i);
			}
		}
		QFSBitmap result = new QFSBitmap();
		holes.xor(ones, result);
		assertArrayEquals(new long[] { 140, 161, 178 }, bits(result));
		result = new QFSBitmap();
		ones.andNot(holes, result);
		assertArrayEquals(new long[] { 140, 161, 178 }, bits(result));

		// Equal bitmaps hash alike, whatever their encoding
		result = new QFSBitmap();
		ones.xor(ones, result);
		// The empty result of xor with itself equals a new bitmap.
		assertEquals(new QFSBitmap(), result);
		assertEquals(new QFSBitmap().hashCode(), result.hashCode());
	}

	@Test
	public void testIndexMatchesTuples() {
		final QFSBitmapIndex index = new QFSBitmapIndex(2);
		// append returns the position of the tuple, starting at 0.
		assertEquals(0, index.append(new int[] { 0, 1 }));
		index.append(new int[] { 1, 1 });
		index.append(new int[] { 0, 2 });
		assertEquals(3, index.append(new int[] { 1, 2 }));

		// Tuples with key 0 at level 0 are at positions 0 and 2.
		assertArrayEquals(new long[] { 0, 2 }, index.match(new int[] { 0, IBitmapIndex.ANY }));
		assertArrayEquals(new long[] { 3 }, index.match(new int[] { 1, 2 }));
		assertArrayEquals(new long[] { 0, 1, 2, 3 }, index.match(new int[] { IBitmapIndex.ANY, IBitmapIndex.ANY }));
		// A key that was never appended matches nothing.
		assertArrayEquals(new long[0], index.match(new int[] { 7, 1 }));
		// Several tuples match their union, in ascending order.
		assertArrayEquals(new long[] { 1, 2 }, index.match(new int[][] { { 1, 1 }, { 0, 2 } }));

		// Forbidden positions are skipped
		final QFSBitmap forbidden = new QFSBitmap();
		forbidden.set(2);
		final TLongArrayList matched = new TLongArrayList();
		// Position 2 is forbidden, so only 0 is left of {0, 2}.
		index.matchProcedure(new int[] { 0, IBitmapIndex.ANY }, position -> matched.add(position), forbidden);
		assertArrayEquals(new long[] { 0 }, matched.toArray());

		// The level 1 keys of the tuples of key 1 at level 0
		final TLongArrayList decoded = new TLongArrayList();
		// Key 1 at level 0 matches positions 1 and 3, whose level 1 keys are 1 and 2, giving 1 *
		// 10 + 1 = 11 and 3 * 10 + 2 = 32.
		index.decodeProcedure(1, (position, key) -> decoded.add(position * 10 + key), index.matchBitmap(new int[] { 1 }));
		assertArrayEquals(new long[] { 11, 32 }, decoded.toArray());
	}

}
