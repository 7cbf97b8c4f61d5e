package com.selsaren.util.impl;

import java.util.Collection;
import java.util.HashSet;

/**
 * Implementation of {@link AMultiHashMap} allowing a given key to be mapped to multiple values where a value is
 * stored at most once for a given key.
 * <br/>
 * One can use different implementations of {@link java.util.Collection} to change the behaviour
 * of the MultiMap (e.g.
 * {@link java.util.HashSet} to avoid duplicates or {@link java.util.LinkedList} to only add values at the beginning of
 * the list etc.)
 * <br/>
 *
 * @param <K> The type of the key.
 * @param <V> The type of the values.
 */
public class HashSetMultiMap<K, V> extends AMultiHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Simple constructor using default initial size for the map
	 */
	public HashSetMultiMap() {
		super();
	}

	/**
	 * Constructor specifying an initial size for map
	 *
	 * @param initialCapacity Initial capacity for the main map (the one containing keys and collections)
	 */
	public HashSetMultiMap(final int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected Collection<V> createCollection() {
		// A HashSet so adding the same value twice under one key keeps a single copy.
		return new HashSet<V>();
	}
}
