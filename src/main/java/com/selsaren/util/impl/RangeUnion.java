package com.selsaren.util.impl;

import com.selsaren.util.IRangeUnion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * A union of non abutting {@link Range ranges}
 *
 */
public class RangeUnion implements IRangeUnion {

	/**
	 * Two sets hold the same Range objects: one ordered by lower bound, one by upper bound. Ranges
	 * with equal bounds compare equal, so each set keeps one range per bound.
	 */
	public RangeUnion() {
		rangesByFrom = new TreeSet<Range>(leftComparator);
		rangesByTo = new TreeSet<Range>(new Comparator<Range>() {
			@Override
			public int compare(Range o1, Range o2) {
				return Long.compare(o1.to, o2.to);
			}
		});
	}

	public RangeUnion(long epoch1, long epoch2) {
		this();
		merge(new Range(epoch1, epoch2));
	}

	public RangeUnion(Range range) {
		this();
		merge(range);
	}

	/**
	 * Compares only lower bounds, so floor() on a probe range finds the stored range starting at
	 * or before the probe's start.
	 */
	public static final Comparator<Range> leftComparator = new Comparator<Range>() {
		// Range by from
		@Override
		public int compare(Range o1, Range o2) {
			return Long.compare(o1.from, o2.from);
		}
	};

	protected final NavigableSet<Range> rangesByFrom;

	protected final NavigableSet<Range> rangesByTo;

	/**
	 * Merges the given range into this union of ranges, hence possibly merging it with existing
	 * ranges. Returns a non-null range that encompasses the given one.
	 */
	@Override
	public synchronized Range merge(Range input) {
		long mergeTo = input.to;
		long mergeFrom = input.from;
		boolean canMergeNext = false;
		boolean canMergePrevious = false;

		// Ranges in the union never overlap, so only the floor range by lower bound can contain
		// the input.
		Range including = rangesByFrom.floor(input);
		if(including != null && including.to >= input.to) {// If given range is included in an existing range
			return including;
		}

		/*
		 * Search for existing ranges to merge with, on the right in the set sorted by lower
		 * bound and on the left in the set sorted by upper bound.
		 */

		// On the right ("next" range)
		// (where floor is used as we accept abutting ranges here for merging)
		Range reverseInput = input.reverse();
		// Probes with input.to + 1 as lower bound, so a range starting right after the input, e.g.
		// [6,9] after [2,5], counts as abutting.
		Range next = rangesByFrom.floor(reverseInput.translate(1));
		if(next != null && next.to >= input.to + 1) { // The ranges abut or intersect
			canMergeNext = true;
		}

		// On the left ("previous" range)
		// (where ceiling is used as we accept abutting ranges here for merging)
		Range previous = rangesByTo.ceiling(reverseInput.translate(-1));
		// Probes with input.from - 1 as upper bound, so a range ending right before the input,
		// e.g. [0,1] before [2,5], counts as abutting.
		if(previous != null && previous.from <= input.from-1) { // The ranges abut or intersect
			canMergePrevious = true;
		}

		// Merge and remove previous and next ranges
		if(canMergeNext) {
			// The merged range is built from the input and its neighbours, so both neighbours must
			// leave both sets before it is added.
			mergeTo = Math.max(next.to, input.to);
			rangesByFrom.remove(next);
			rangesByTo.remove(next);
		}
		if(canMergePrevious) {
			mergeFrom =  Math.min(previous.from, input.from);
			rangesByFrom.remove(previous);
			rangesByTo.remove(previous);
		}

		// Build the merge interval
		Range merge = new Range(mergeFrom, mergeTo);

		// Remove any existing instance
		rangesByFrom.remove(merge);
		rangesByTo.remove(merge);

		// Insert the range
		rangesByFrom.add(merge);
		rangesByTo.add(merge);

		// Remove any range included in the merge
		removeIncluded(merge);

		return merge;
	}

	/**
	 * Removes any ranges that are included in the given range from the internal structure.
	 */
	protected void removeIncluded(Range r) {
		// Remove any next range
		Range higher;
		// This loop only edits rangesByFrom and the next loop only edits rangesByTo, so each set
		// is cleaned by its own ordering.
		while((higher = rangesByFrom.higher(r)) != null && higher.isIncludedIn(r)) {
			rangesByFrom.remove(higher);
		}
		// Remove any previous range
		Range lower;
		while((lower = rangesByTo.lower(r)) != null && lower.isIncludedIn(r)) {
			rangesByTo.remove(lower);
		}
	}

	@Override
	public synchronized boolean contains(IRangeUnion other) {
		// A null union counts as empty, and every union contains the empty one.
		if(other == null) {
			return true;
		}
		for(Range r : other.getRanges()) {
			Range including = rangesByFrom.floor(r);
			if(including == null || including.to < r.to) {// If given range is not included in an existing range
				return false;
			}
		}
		return true;
	}

	@Override
	public NavigableSet<Range> getRanges() {
		return rangesByFrom;
	}

	@Override
	public Collection<Range> computeUpdate(IRangeUnion newRanges) {
		List<Range> updatedRanges = new ArrayList<>();
		for(Range range : newRanges.getRanges()) {
			// We add the range unless it equals the smallest element >= range (ceiling).
			Range r = rangesByFrom.ceiling(range);
			if(!range.equals(r)) {
				updatedRanges.add(range);
			}
		}
		return updatedRanges;
	}

	@Override
	public synchronized boolean contains(final long element) {
		// Just find the Range starting just under this element
		final Range r = new Range(element, element);
		final Range floor = rangesByFrom.floor(r);
		// Check that 'element' does not lay after the end point of that range
		return floor != null && floor.to >= element;
	}

	@Override
	public synchronized void remove(Range range) {
		// The non-short-circuit & runs both removals even when the first one fails.
		boolean done = rangesByFrom.remove(range) & rangesByTo.remove(range);
		if(!done) {
			throw new IllegalArgumentException();
		}
	}

	@Override
	public synchronized void clear() {
		rangesByFrom.clear();
		rangesByTo.clear();
	}

	@Override
	public boolean isEmpty() {
		return rangesByFrom.isEmpty();
	}

	@Override
	public String toString() {
		return rangesByFrom.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((rangesByFrom == null) ? 0 : rangesByFrom.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RangeUnion other = (RangeUnion) obj;

		Iterator<Range> thisIt = rangesByFrom.iterator();
		Iterator<Range> otherIt = other.rangesByFrom.iterator();

		while(thisIt.hasNext()) {
			if(!otherIt.hasNext()) {
				return false;
			} else {
				if(!thisIt.next().equals(otherIt.next())) {
					return false;
				}
			}
		}
		// Test for "other" more elements
		if(otherIt.hasNext()) {
			return false;
		}

		return true;
	}
}
