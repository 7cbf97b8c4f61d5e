package com.selsaren.util;

import java.util.Collection;
import java.util.NavigableSet;

/**
 * A union of disjoint, non abutting {@link Range ranges} of long values.
 */
public interface IRangeUnion {

	/**
	 * Merges the given range into this union, joining it with the ranges it overlaps or abuts.
	 *
	 * @param range the range to add
	 * @return the range of the union that now encompasses the given one
	 */
	Range merge(Range range);

	/**
	 * @param other another union, null standing for an empty one
	 * @return true if every range of other lies within a range of this union
	 */
	boolean contains(IRangeUnion other);

	/**
	 * @param element a value
	 * @return true if a range of this union holds the value
	 */
	boolean contains(long element);

	/**
	 * @return the ranges of this union, ordered by lower bound
	 */
	NavigableSet<Range> getRanges();

	/**
	 * @param newRanges another union
	 * @return the ranges of newRanges that are not ranges of this union
	 */
	Collection<Range> computeUpdate(IRangeUnion newRanges);

	/**
	 * Removes a range of this union.
	 *
	 * @param range a range of this union
	 * @throws IllegalArgumentException if the range is not one of this union
	 */
	void remove(Range range);

	/** Removes all the ranges. */
	void clear();

	/** @return true if the union holds no range */
	boolean isEmpty();

	/**
	 * The closed interval [from, to] of long values. Its bounds are kept as given: a "reversed"
	 * range, whose bounds are swapped, serves as a search probe.
	 */
	class Range {

		/** The lower bound, inclusive. */
		public final long from;

		/** The upper bound, inclusive. */
		public final long to;

		/**
		 * @param from the lower bound, inclusive
		 * @param to the upper bound, inclusive
		 */
		public Range(long from, long to) {
			// The bounds are not checked, so from > to is accepted; such a reversed range is the
			// search probe the class comment describes.
			this.from = from;
			this.to = to;
		}

		/** @return the lower bound */
		public long lower() {
			return from;
		}

		/** @return the upper bound */
		public long upper() {
			return to;
		}

		/** @return the range with its bounds swapped */
		public Range reverse() {
			// For example, [3, 7] gives [7, 3].
			return new Range(to, from);
		}

		/**
		 * @param delta the shift
		 * @return this range with both bounds shifted by delta
		 */
		public Range translate(long delta) {
			// For example, [1, 5] shifted by 10 gives [11, 15]. Bounds near Long.MAX_VALUE wrap
			// around silently.
			return new Range(from + delta, to + delta);
		}

		/**
		 * @param other another range
		 * @return true if this range lies within other
		 */
		public boolean isIncludedIn(Range other) {
			// The bounds are compared as given, so a reversed range gets no special handling here.
			return other.from <= from && to <= other.to;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof Range)) {
				return false;
			}
			final Range other = (Range) obj;
			// Both bounds must match, so [1, 5] and its reverse [5, 1] are different ranges.
			return from == other.from && to == other.to;
		}

		@Override
		public int hashCode() {
			// Hashes the same two bounds that equals compares.
			return 31 * Long.hashCode(from) + Long.hashCode(to);
		}

		@Override
		public String toString() {
			return "[" + from + ", " + to + "]";
		}
	}

}
