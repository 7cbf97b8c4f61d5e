package com.selsaren.util.impl;

import java.util.Arrays;

/**
 * Utility class to work with int arrays
 */
public class IntArrays {

	/**
	 * @param includer the array that should contain the elements
	 * @param included the elements to look for
	 * @return true if every element of included is found in includer and included
	 *         is shorter than includer
	 */
	public static boolean contains(int[] includer, int[] included) {
		// An empty array counts as contained even in an empty includer.
		if (included.length == 0) {
			return true;
		} else if (included.length >= includer.length) {
			return false;
		}

		// Prepare data
		int[] sortedIncluder = Arrays.copyOf(includer, includer.length);
		Arrays.sort(sortedIncluder);
		int[] sortedIncluded = Arrays.copyOf(included, included.length);
		Arrays.sort(sortedIncluded);
		// Sequential algorithm
		int from = 0;
		for (int i = 0; i < included.length; i++) {
			// Includer and included are sorted, we can search binary, and can skip once matched
			int found = Arrays.binarySearch(sortedIncluder, from, sortedIncluder.length, sortedIncluded[i]);
			if (found < 0) {
				return false;
			}
			while (found > from && sortedIncluder[found - 1] == sortedIncluded[i]) {
				found--;
			}
			from = found + 1;
		}
		return true;
	}

	/**
	 * @param from the values to map
	 * @param to the target array
	 * @return an array such that to[mapping[from[i]]] == from[i], with -1 for the
	 *         other indexes, or null if an element of from is not in to
	 */
	public static int[] getMapping(int[] from, int[] to) {
		// Starting at 0 assumes non-negative values; a negative value would index the mapping out
		// of bounds.
		int mappingMaxValue = 0;
		for (int f : from) {
			mappingMaxValue = Math.max(mappingMaxValue, f);
		}
		// Indexed by value: for from {4, 1} and to {1, 7, 4}, mapping is {-1, 0, -1, -1, 2}.
		final int[] mapping = new int[mappingMaxValue + 1];
		Arrays.fill(mapping, -1);
		outer: for (int f : from) {
			// Linear scan, so cost is the product of both lengths; with duplicates in to the first
			// index wins.
			for (int j = 0; j < to.length; j++) {
				if (f == to[j]) {
					mapping[f] = j;
					continue outer;
				}
			}
			// This element of from is missing in to
			return null;
		}
		return mapping;
	}

}
