package com.selsaren.util.impl;

import com.selsaren.util.IRangeUnion;
import com.selsaren.util.IRangeUnion.Range;

/** Utility methods related to range unions
 *
 */
public class RangeUtil {

	/**
	 * The array must be sorted by lower bound with no overlapping ranges.
	 */
	public static boolean contains(Range[] ranges, long element) {
		int index = floorIndexFrom(ranges, element);
		if(index < 0) {
			return false;
		}
		final Range r = ranges[index];
		return element <= r.to;
	}

	/**
	 * Binary search returning the index of the last range whose lower bound is at most element, or
	 * -1 if none. Example: lower bounds {0,10,20} with element 15 gives 1.
	 */
	private static int floorIndexFrom(Range[] ranges, long element) {
		int low = 0;
		int high = ranges.length - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			Range midVal = ranges[mid];
			// Long.compare handles bounds far apart, such as near Long.MIN_VALUE
			// and Long.MAX_VALUE.
			long cmp = Long.compare(midVal.from, element);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return low-1;  // key not found.
	}

	/**
	 * Same search, keyed on upper bounds.
	 */
	private static int floorIndexTo(Range[] ranges, long element) {
		int low = 0;
		int high = ranges.length - 1;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			Range midVal = ranges[mid];
			long cmp = Long.compare(midVal.to, element);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		return low-1;  // key not found.
	}

	/**
	 * Returns true if the given array of ranges intersects with the given
	 * interval, false otherwise.
	 */
	public static boolean intersect(Range[] ranges, long from, long to) {
		assert from <= to : from+" is not <= to "+to;
		int minIndex = floorIndexFrom(ranges, from);
		if(minIndex < 0) { // the ranges have no smaller bound than "from"
			// Every range starts after "from", so only the first range can reach back to "to".
			return (ranges.length > 0 && ranges[0].from <= to);
		} else {
			// See if the from is not after the upper bound of the floor index range
			Range r = ranges[minIndex];
			if(from <= r.to) {
				return true;
			} else {
				// "from" lies in the gap after the floor range, so only the next range can start
				// at or before "to".
				return (minIndex + 1 < ranges.length && ranges[minIndex+1].from <= to);
			}
		}
	}

	/**
	 * Returns an array containing the ranges of interval "range" minus those of interval
	 * "removal" or null if "range" is included in "removal".
	 * The returned interval may be "range" itself (using the same memory space).
	 */
	public static Range[] discard(Range[] range, IRangeUnion removal) {
		for(Range r : removal.getRanges()) {
			range = discard(range, r);
			if(null == range) {
				return null;
			}
		}
		return range;
	}

	/**
	 * Returns an array containing the ranges of interval "range" minus those of
	 * interval "removal".
	 * The returned interval may be "range" itself (using the same memory space)
	 */
	public static Range[] discard(Range[] ranges, Range removal) {
		// Only ranges whose upper bound is at most removal.to can be fully inside the removal.
		final int toIndex = floorIndexTo(ranges, removal.to); // The upper bound of the "floor" range is not greater
		if(toIndex < 0) { // the ranges have no smaller upper bound than "removal.to"
			return ranges;
		}
		int fromIndex = floorIndexFrom(ranges, removal.from); // The low bound of the "floor" range is not greater
		if(fromIndex < 0) {
			fromIndex = 0;
		} else {
			// The floor range starts before removal.from, so it is kept.
			if(ranges[fromIndex].from < removal.from) { // The bounds do not match, the floor range is not fully removed
				if(toIndex == fromIndex) {
					return ranges;
				}
				fromIndex++;
			}
		}
		// No range lies fully inside the removal, so the input array is returned as it is.
		if(fromIndex >= toIndex+1) {
			return ranges;
		}
		// Copy all of "ranges" but [fromIndex, toIndex] in an output
		return QfsArrays.copyButRange(ranges, fromIndex, toIndex+1);
	}

	/**
	 * Creates a {@link IRangeUnion union} of the given {@link Range ranges}, where
	 * the minimum bounds are expressed first. e.g.
	 * "rangeUnion(start1,end1,start2,end2)"
	 */
	public static IRangeUnion rangeUnion(long... boundaries) {
		assert boundaries.length % 2 == 0;

		// merge() joins overlapping and abutting pairs, so the arguments do not need to be sorted
		// or disjoint.
		IRangeUnion union = new RangeUnion();
		for (int i = 0; i < boundaries.length; i += 2)
			union.merge(new Range(boundaries[i], boundaries[i + 1]));

		return union;
	}

}
