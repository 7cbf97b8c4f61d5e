package com.selsaren.util.impl;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers on arrays: lookups, copies, reversal, joins and generic array creation.
 */
public class QfsArrays {

	/** A shared empty int array. */
	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * @return the index of the first occurrence of value in array, or -1 if absent
	 */
	public static int indexOf(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first element of array equal to value, or -1 if absent
	 */
	public static <T> int indexOf(T[] array, Object value) {
		for (int i = 0; i < array.length; i++) {
			// Objects.equals lets a null value find the first null element.
			if (Objects.equals(array[i], value)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return true if value is in array
	 */
	public static boolean contains(int[] array, int value) {
		return indexOf(array, value) >= 0;
	}

	/**
	 * @return the greatest value of a non empty array
	 */
	public static int max(int[] array) {
		// An empty array throws ArrayIndexOutOfBoundsException here.
		int max = array[0];
		for (int i = 1; i < array.length; i++) {
			max = Math.max(max, array[i]);
		}
		return max;
	}

	/**
	 * Copies an array without the elements of [from, to), keeping its component type.
	 *
	 * @param array the source array
	 * @param from the first index left out
	 * @param to the index after the last one left out
	 * @return a new array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] copyButRange(T[] array, int from, int to) {
		// Creating the copy from the component type keeps a String[] a String[]. Requires 0 <=
		// from <= to <= length. For example, length 5 with from 1 and to 3 gives a copy of length
		// 3 holding elements 0, 3 and 4.
		final T[] copy = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - (to - from));
		System.arraycopy(array, 0, copy, 0, from);
		System.arraycopy(array, to, copy, from, array.length - to);
		return copy;
	}

	/** Reverses the order of the elements of an array, in place. */
	public static void reverse(long[] array) {
		// With an odd length the middle element stays in place; an empty array is left as it is.
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			final long tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	/** Reverses the order of the elements of an array, in place. */
	public static void reverse(Object[] array) {
		for (int i = 0, j = array.length - 1; i < j; i++, j--) {
			final Object tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
	}

	/**
	 * @return the string forms of the elements, separated by separator
	 */
	public static String join(String separator, Object... elements) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elements.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// A null element is appended as "null".
			sb.append(elements[i]);
		}
		return sb.toString();
	}

	/**
	 * @return a new array of the given component type and length, filled with null
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] genericArray(Class<T> componentType, int length) {
		return (T[]) Array.newInstance(componentType, length);
	}

	/**
	 * @return the given elements as an array
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] genericArray(T... elements) {
		// Returns the varargs array itself. A caller passing an existing array gets that same
		// array back, not a copy.
		return elements;
	}

	/**
	 * Builds a mutable map from alternating keys and values, e.g. (k1, v1, k2, v2).
	 *
	 * @param keysAndValues the keys, each followed by its value
	 * @return a new {@link HashMap}
	 */
	@SafeVarargs
	public static <T> Map<T, T> mutableMap(T... keysAndValues) {
		// An odd count is rejected before anything is put. The message names the last element,
		// which is the key left without a value. No arguments give an empty map.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("A value is missing for the key " + keysAndValues[keysAndValues.length - 1]);
		}
		final Map<T, T> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// For a repeated key, the later value replaces the earlier one.
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

}
