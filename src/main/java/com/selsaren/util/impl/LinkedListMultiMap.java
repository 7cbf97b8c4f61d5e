package com.selsaren.util.impl;

import java.util.LinkedList;

/**
 * Implementation of {@link AMultiHashMap}
 * allowing a given key to be mapped to multiple values where values can be
 * stored multiple times.
 * <br>
 * One can use different implementations of {@link java.util.Collection} to change the behaviour
 * of the MultiMap
 * (e.g. {@link java.util.HashSet} to avoid duplicates or {@link LinkedList} to only add values
 * at the beginning of the list etc.)
 * <br>
 *
 * @param <K> The type of the key.
 * @param <V> The type of the values.
 */
public class LinkedListMultiMap<K, V> extends AMultiHashMap<K, V> {

	private static final long serialVersionUID = 9034586971105903510L;

	/**
	 * Simple constructor using default initial size for the map
	 */
	public LinkedListMultiMap() {
		super();
	}

	/**
	 * Constructor specifying an initial size for map
	 *
	 * @param initialCapacity Initial capacity for the main map (the one containing
	 *                        keys and collections)
	 */
	public LinkedListMultiMap(final int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	protected LinkedList<V> createCollection() {
		// A LinkedList keeps every value added, duplicates included, in insertion order.
		return new LinkedList<V>();
	}
}
