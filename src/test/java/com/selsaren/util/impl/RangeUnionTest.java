package com.selsaren.util.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.selsaren.util.IRangeUnion;
import com.selsaren.util.IRangeUnion.Range;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * Unions of epoch ranges, as the version history records its discarded epochs.
 */
public class RangeUnionTest {

	@Test
	public void testDiscardedEpochsMergeIntoRanges() {
		final IRangeUnion discarded = new RangeUnion();
		// Ranges are closed at both ends and may be merged in any order.
		discarded.merge(new Range(7, 9));
		discarded.merge(new Range(2, 5));
		// [2, 5] and [7, 9] do not touch, since 6 is missing.
		assertEquals(2, discarded.getRanges().size());
		// [6, 6] abuts both neighbours and joins them
		assertEquals(new Range(2, 9), discarded.merge(new Range(6, 6)));
		// An included range returns the range holding it
		assertEquals(new Range(2, 9), discarded.merge(new Range(3, 4)));
		assertEquals(Collections.singletonList(new Range(2, 9)), new ArrayList<>(discarded.getRanges()));
		assertTrue(discarded.contains(2));
		assertTrue(discarded.contains(9));
		assertFalse(discarded.contains(1));
		assertFalse(discarded.contains(10));
	}

	@Test
	public void testMergeSwallowsIncludedRanges() {
		// Bounds come in pairs: [0, 1], [4, 5], [8, 9], [20, 30].
		final IRangeUnion union = RangeUtil.rangeUnion(0, 1, 4, 5, 8, 9, 20, 30);
		assertEquals(4, union.getRanges().size());
		// [1, 8] overlaps the first three ranges, which become [0, 9].
		assertEquals(new Range(0, 9), union.merge(new Range(1, 8)));
		assertEquals(new ArrayList<>(RangeUtil.rangeUnion(0, 9, 20, 30).getRanges()), new ArrayList<>(union.getRanges()));
		assertTrue(union.contains(RangeUtil.rangeUnion(2, 3, 21, 22)));
		// 10 is outside the union, so [9, 10] is not contained.
		assertFalse(union.contains(RangeUtil.rangeUnion(9, 10)));
		// Only the ranges that are not already ranges of the union are updates
		assertEquals(Collections.singletonList(new Range(40, 41)), union.computeUpdate(RangeUtil.rangeUnion(0, 9, 40, 41)));
	}

	@Test
	public void testDiscardAndIntersectOnSortedRanges() {
		final Range[] ranges = { new Range(0, 1), new Range(3, 4), new Range(6, 7), new Range(9, 10) };
		// [3, 4] and [6, 7] lie inside [3, 7] and are dropped.
		assertArrayEquals(new Range[] { new Range(0, 1), new Range(9, 10) }, RangeUtil.discard(ranges, new Range(3, 7)));
		// Nothing lies fully inside the removal: the same array comes back
		assertSame(ranges, RangeUtil.discard(ranges, new Range(2, 2)));
		// [4, 6] only overlaps parts of [3, 4] and [6, 7].
		assertSame(ranges, RangeUtil.discard(ranges, new Range(4, 6)));
		// [0, 1] lies in [0, 2], and [6, 7] and [9, 10] in [5, 10]; only [3, 4] is left.
		assertArrayEquals(new Range[] { new Range(3, 4) }, RangeUtil.discard(ranges, RangeUtil.rangeUnion(0, 2, 5, 10)));
		// [2, 3] touches [3, 4] at 3.
		assertTrue(RangeUtil.intersect(ranges, 2, 3));
		// 5 falls in the gap between [3, 4] and [6, 7].
		assertFalse(RangeUtil.intersect(ranges, 5, 5));
		assertTrue(RangeUtil.contains(ranges, 10));
		assertFalse(RangeUtil.contains(ranges, 8));
	}

	/** Bounds at the ends of the longs are compared without overflow. */
	@Test
	public void testRangesAtTheEndsOfTheLongs() {
		// The ranges run to the ends of the longs.
		final Range[] ranges = { new Range(Long.MIN_VALUE, -20), new Range(5, Long.MAX_VALUE) };
		assertTrue(RangeUtil.contains(ranges, 7));
		// No range lies inside [-30, -3]
		assertSame(ranges, RangeUtil.discard(ranges, new Range(-30, -3)));
	}

}
