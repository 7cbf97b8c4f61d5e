/*
 * Orders any Comparable values by their own compareTo, with null before every non-null value, so a
 * sorted list starts with its nulls.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares {@link Comparable} values in their natural order, null first.
 */
public class NaturalOrderComparator implements IComparator<Object> {

	private static final long serialVersionUID = 1L;

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object left, Object right) {
		if (left == null || right == null) {
			// Two nulls tie; e.g. compare(null, 5) gives -1.
			return left == right ? 0 : left == null ? -1 : 1;
		}
		return ((Comparable) left).compareTo(right);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
