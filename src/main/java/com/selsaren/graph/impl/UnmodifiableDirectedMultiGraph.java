package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedMultiGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Read-only view of a {@link IDirectedMultiGraph}: it shows the changes of the underlying graph, and every
 * change made through it throws {@link UnsupportedOperationException}.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the single edges
 */
public class UnmodifiableDirectedMultiGraph<K, V, E> implements IDirectedMultiGraph<K, V, E> {

	/** The graph this is a view of */
	protected final IDirectedMultiGraph<K, V, E> underlying;

	/** Read-only view of the nodes of the underlying graph */
	protected final Map<K, V> nodes;

	/**
	 * @param underlying the graph to view
	 */
	public UnmodifiableDirectedMultiGraph(IDirectedMultiGraph<K, V, E> underlying) {
		this.underlying = underlying;
		// Wraps the graph itself, so the key, value and entry views follow its changes and refuse
		// removals, including removals through iterators.
		this.nodes = Collections.unmodifiableMap(underlying);
	}

	/**
	 * @return the exception thrown by every change
	 */
	protected UnsupportedOperationException refuse() {
		// A new exception per call, so each stack trace points at the refused change.
		return new UnsupportedOperationException("This graph can't be changed.");
	}

	/**
	 * @param edges single edges
	 * @return a read-only view of these edges, equal to them
	 */
	protected Collection<E> readOnly(Collection<E> edges) {
		// A List is wrapped as a List, which keeps list equals and hashCode.
		return edges instanceof List ? Collections.unmodifiableList((List<E>) edges) : Collections.unmodifiableCollection(edges);
	}

	/**
	 * @param edges edges by node
	 * @return a read-only copy of these edges
	 */
	protected Map<K, Collection<E>> readOnly(Map<K, Collection<E>> edges) {
		// The map is a fresh copy in the same order, so later node changes do not show in it. Each
		// edge collection is only wrapped, so later single edges do show.
		final Map<K, Collection<E>> result = new LinkedHashMap<>();
		for (final Map.Entry<K, Collection<E>> e : edges.entrySet()) {
			result.put(e.getKey(), readOnly(e.getValue()));
		}
		return Collections.unmodifiableMap(result);
	}

	/*
	 * Reads
	 */

	@Override
	public int size() {
		return this.underlying.size();
	}

	@Override
	public boolean isEmpty() {
		return this.underlying.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.underlying.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.underlying.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return this.underlying.get(key);
	}

	@Override
	public Set<K> keySet() {
		return this.nodes.keySet();
	}

	@Override
	public Collection<V> values() {
		return this.nodes.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return this.nodes.entrySet();
	}

	@Override
	public Collection<E> getSingleEdges() {
		return readOnly(this.underlying.getSingleEdges());
	}

	@Override
	public Collection<E> getEdge(K from, K to) {
		final Collection<E> edges = this.underlying.getEdge(from, to);
		return edges == null ? null : readOnly(edges);
	}

	@Override
	public Collection<Collection<E>> getEdges() {
		// A new list on each call, while every inner collection stays a read-only view.
		final List<Collection<E>> result = new ArrayList<>();
		for (final Collection<E> edges : this.underlying.getEdges()) {
			result.add(readOnly(edges));
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public K getTo(K from, Collection<E> edge) {
		return this.underlying.getTo(from, edge);
	}

	@Override
	public Map<K, Collection<E>> getEdgesFrom(K from) {
		return readOnly(this.underlying.getEdgesFrom(from));
	}

	@Override
	public Map<K, Collection<E>> getEdgesTo(K to) {
		return readOnly(this.underlying.getEdgesTo(to));
	}

	@Override
	public Set<K> getReachers(Set<K> included) {
		// These results come from the underlying graph and are returned without a read-only
		// wrapper.
		return this.underlying.getReachers(included);
	}

	@Override
	public Set<K> getReached(Set<K> included) {
		return this.underlying.getReached(included);
	}

	@Override
	public boolean hasEdge(K from, K to) {
		return this.underlying.hasEdge(from, to);
	}

	@Override
	public IDirectedGraph<K, V, Collection<E>> filterEdges(Predicate<Collection<E>> filter) {
		return this.underlying.filterEdges(filter);
	}

	@Override
	public boolean isAcyclic() {
		return this.underlying.isAcyclic();
	}

	/*
	 * Changes
	 */

	@Override
	public V put(K key, V value) {
		// Every change, including the Map ones, throws before reaching the underlying graph,
		// whatever the arguments.
		throw refuse();
	}

	@Override
	public V remove(Object key) {
		throw refuse();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		throw refuse();
	}

	@Override
	public void clear() {
		throw refuse();
	}

	@Override
	public void addNode(K key, V value) {
		throw refuse();
	}

	@Override
	public void addEdge(K from, K to, E edge) {
		throw refuse();
	}

	@Override
	public Collection<E> setEdge(K from, K to, Collection<E> edge) {
		throw refuse();
	}

	@Override
	public void removeEdge(K from, K to) {
		throw refuse();
	}

	@Override
	public void moveKey(K from, K to) {
		throw refuse();
	}

}
