/*
 * Declares a Map from keys to collections of values, with per-key adds and removes of one value or
 * a group. putAllValues copies another multimap by calling putValues once for each of its keys.
 */
package com.selsaren.util;

import java.util.Collection;
import java.util.Map;

public interface IMultiMap<K, V> extends Map<K, Collection<V>> {

	void putValue(K key, V value);

	void putValues(K key, Iterable<? extends V> it);

	boolean removeValue(Object key, Object value);

	boolean removeValues(Object key, Collection<?> values);

	default void putAllValues(IMultiMap<K, V> other) {
		for (final Entry<K, Collection<V>> e: other.entrySet()) {
			putValues(e.getKey(), e.getValue());
		}
	}
}
