package com.selsaren.trove.impl;

import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Trove int to int hash map.
 */
public class QIntIntHashMap extends TIntIntHashMap {

	/**
	 * Creates a map of the given entries, copied: keys[i] maps to values[i].
	 *
	 * @param keys the keys
	 * @param values the values, as many as the keys
	 */
	public QIntIntHashMap(int[] keys, int[] values) {
		// Pairs are put in order, so a repeated key keeps its last value.
		super(keys, values);
	}

}
