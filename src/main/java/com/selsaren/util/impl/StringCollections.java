package com.selsaren.util.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Convenience methods to create list and maps of string.  
 */
public class StringCollections {
	
	/**
	 * Create an {@link HashMap} from several strings.
	 */
	public static Map<String, String> createHashMap(String... content) {
		// An odd count would leave a key with no value.
		if (content.length % 2 != 0) {
			throw new IllegalArgumentException("The content must have an even number of strings, of the form {key1, value1, key2, value2}");
		}
		Map<String, String> result = new HashMap<String, String>();
		// A repeated key keeps the value given last.
		for (int i = 0; i < content.length-1; i+=2) {
			result.put(content[i], content[i+1]);
		}
		return result;
	}
	
	/**
	 * Create a {@link List} of {@link Pair}  from several strings.
	 */
	public static List<IPair<String, String>> createPairList(String... content) {
		if (content.length % 2 != 0) {
			throw new IllegalArgumentException("The content must have an even number of strings, of the form {key1, value1, key2, value2}");
		}
		// Unlike the map, duplicate keys are kept, in argument order.
		List<IPair<String, String>> result = new LinkedList<IPair<String,String>>();
		for (int i = 0; i < content.length-1; i+=2) {
			result.add(new Pair<String, String>(content[i], content[i+1]));
		}
		return result;
	}
	
	/**
	 * Create a {@link List} from several strings.
	 */
	public static List<String> createList(String... array) {
		// The list is backed by the array: it has a fixed size, and writes show up in the caller's
		// array.
		return Arrays.asList(array);
	}
	
	/**
	 * Returns true if all of the items in <code>included</code> are also in <code>includer</code>,
	 * using {@link Collection#contains(Object)} to check for inclusion.
	 */
	public static boolean includes(Collection<String> includer, Collection<String> included) {
		// An empty "included" collection always gives true.
		if (includer == null || included == null) {
			throw new IllegalArgumentException("None of the arguments can be null");
		}
		for (String s : included) {
			if (!includer.contains(s)) {
				// s from included is not included in includer
				return false;
			}
		}
		return true;
	}

}
