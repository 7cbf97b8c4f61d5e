/*
 * HashMap-backed multimap whose per-key collections come from the subclass's createCollection.
 * Adds create a key's collection on first use via computeIfAbsent. Removals delete the key once
 * its collection is empty.
 */
package com.selsaren.util.impl;

import com.selsaren.util.IMultiMap;

import java.util.Collection;
import java.util.HashMap;

/**
 * Generic Java based multimap
 */
public abstract class AMultiHashMap<K, V> extends HashMap<K, Collection<V>> implements IMultiMap<K, V> {

	private static final long serialVersionUID = -5421165406193490052L;

	public AMultiHashMap() {
		super();
	}

	public AMultiHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public void putValue(K key, V value) {
		final Collection<V> c = getOrCreateCollection(key);
		c.add(value);
	}

	@Override
	public void putValues(K key, Iterable<? extends V> it) {
		final Collection<V> c = getOrCreateCollection(key);
		// An empty iterable still creates and stores an empty collection for the key.
		for (final V value: it) {
			c.add(value);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean removeValue(Object key, Object value) {
		final Collection<V> c = get(key);
		// The cast is unchecked and does nothing at runtime; matching is left to the collection's
		// remove.
		if (c != null && c.remove((V) value)) {
			if (c.isEmpty()) {
				remove(key);
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean removeValues(Object key, Collection<?> values) {
		final Collection<V> c = get(key);
		// removeAll returns true when at least one value was removed, so true does not mean every
		// given value was present.
		if (c != null && c.removeAll((Collection<V>) values)) {
			if (c.isEmpty()) {
				remove(key);
			}
			return true;
		}
		return false;
	}

	protected Collection<V> getOrCreateCollection(K key) {
		return computeIfAbsent(key, k -> createCollection());
	}

	protected abstract Collection<V> createCollection();
}
