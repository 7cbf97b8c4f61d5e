package com.selsaren.graph.impl;

import com.selsaren.graph.IConcurrentDirectedGraph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link IConcurrentDirectedGraph} over concurrent maps: reads never lock, and the changes, which touch
 * several maps, are made one at a time. Values and edges can't be <code>null</code>.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public class ConcurrentDirectedGraph<K, V, E> extends DirectedGraph<K, V, E> implements IConcurrentDirectedGraph<K, V, E> {

	@Override
	protected <A, B> Map<A, B> createMap() {
		// Called from the DirectedGraph constructor, before this class is initialised, so it must
		// read no field. ConcurrentHashMap takes no null keys or values and keeps no insertion
		// order, so iteration here is not in the order of addition.
		return new ConcurrentHashMap<>();
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized E setEdge(K from, K to, E edge) {
		return super.setEdge(from, to, edge);
	}

	@Override
	public synchronized void removeEdge(K from, K to) {
		super.removeEdge(from, to);
	}

	@Override
	public synchronized void moveKey(K from, K to) {
		super.moveKey(from, to);
	}

	@Override
	public V putIfAbsent(K key, V value) {
		// Lock-free path for a key already present. The check is repeated under the lock because
		// another thread may add the key in between.
		final V current = this.nodes.get(key);
		if (current != null) {
			return current;
		}
		synchronized (this) {
			final V previous = this.nodes.get(key);
			if (previous == null) {
				this.nodes.put(key, value);
			}
			// Null when this call added the value, as ConcurrentMap requires.
			return previous;
		}
	}

	@Override
	public synchronized boolean remove(Object key, Object value) {
		// A null value never matches, so nothing is removed; on a match the node goes with its
		// edges.
		if (value == null || !value.equals(this.nodes.get(key))) {
			return false;
		}
		super.remove(key);
		return true;
	}

	@Override
	public synchronized boolean replace(K key, V oldValue, V newValue) {
		if (oldValue == null || !oldValue.equals(this.nodes.get(key))) {
			return false;
		}
		// Only the value changes; the node keeps its edges.
		this.nodes.put(key, newValue);
		return true;
	}

	@Override
	public synchronized V replace(K key, V value) {
		return this.nodes.containsKey(key) ? this.nodes.put(key, value) : null;
	}

}
