package com.selsaren.util.impl;

import java.util.ArrayList;

/**
 * Multimap storing the values of each key in an {@link ArrayList}.
 */
public class ArrayListMultiMap<K, V> extends AMultiHashMap<K, V> {

	private static final long serialVersionUID = -9153187077119434257L;

	public ArrayListMultiMap() {
		super();
	}

	public ArrayListMultiMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Duplicates are kept per key, and removeValue drops only the first matching occurrence.
	 */
	@Override
	protected ArrayList<V> createCollection() {
		return new ArrayList<>();
	}

}
