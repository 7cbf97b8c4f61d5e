/*
 * Orders strings lexicographically by UTF-16 code unit, with nulls first.
 */
package com.syvirel.fwk.ordering.impl;

import com.syvirel.fwk.ordering.IComparator;

/**
 * Compares strings in lexicographic order, null first.
 */
public class StringComparator implements IComparator<String> {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(String left, String right) {
		if (left == null || right == null) {
			// Two nulls tie; e.g. compare("a", null) gives 1, putting null first.
			return left == right ? 0 : left == null ? -1 : 1;
		}
		return left.compareTo(right);
	}

}
