package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * {@link IDirectedGraph} keeping its nodes and, for each node, the edges leaving and reaching it in maps.
 * Nodes and edges are iterated in the order they were added.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public class DirectedGraph<K, V, E> implements IDirectedGraph<K, V, E> {

	/** The values of the nodes, by key */
	protected final Map<K, V> nodes;

	/** For each source node, the edges leaving it by target node */
	protected final Map<K, Map<K, E>> edgesFrom;

	/** For each target node, the edges reaching it by source node */
	protected final Map<K, Map<K, E>> edgesTo;

	/**
	 * Creates an empty graph.
	 */
	public DirectedGraph() {
		// Calls the overridable createMap, so an override runs before its own class has set any
		// field.
		this.nodes = createMap();
		this.edgesFrom = createMap();
		this.edgesTo = createMap();
	}

	/**
	 * @return a new map for the nodes or the edges of this graph
	 */
	protected <A, B> Map<A, B> createMap() {
		return new LinkedHashMap<>();
	}

	/**
	 * @param key the key of a node
	 * @throws IllegalArgumentException if the node is not in the graph
	 */
	protected void checkNode(K key) {
		if (!this.nodes.containsKey(key)) {
			throw new IllegalArgumentException("The node " + key + " is not in the graph.");
		}
	}

	/*
	 * Map
	 */

	@Override
	public int size() {
		return this.nodes.size();
	}

	@Override
	public boolean isEmpty() {
		return this.nodes.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.nodes.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.nodes.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return this.nodes.get(key);
	}

	@Override
	public V put(K key, V value) {
		// Only the value is set; a replaced node keeps its edges.
		return this.nodes.put(key, value);
	}

	/** Removes the node and all the edges leaving or reaching it. */
	@Override
	public V remove(Object key) {
		// An unknown key returns null and leaves in place any edges set towards it, since setEdge
		// lets the target be added later.
		if (!this.nodes.containsKey(key)) {
			return null;
		}
		// Both directions are cleaned so that edgesFrom and edgesTo stay mirror images: an edge
		// from a to b sits in edgesFrom[a][b] and edgesTo[b][a].
		final Map<K, E> out = this.edgesFrom.remove(key);
		if (out != null) {
			for (final K to : out.keySet()) {
				final Map<K, E> in = this.edgesTo.get(to);
				if (in != null) {
					in.remove(key);
				}
			}
		}
		final Map<K, E> in = this.edgesTo.remove(key);
		if (in != null) {
			for (final K from : in.keySet()) {
				final Map<K, E> fromOut = this.edgesFrom.get(from);
				if (fromOut != null) {
					fromOut.remove(key);
				}
			}
		}
		return this.nodes.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		for (final Map.Entry<? extends K, ? extends V> e : m.entrySet()) {
			// Goes through put so that an override, such as a locking one, applies to each entry.
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void clear() {
		this.edgesFrom.clear();
		this.edgesTo.clear();
		this.nodes.clear();
	}

	/** @return a read-only view of the node keys */
	@Override
	public Set<K> keySet() {
		// Read-only so that a node can't be dropped without its edges.
		return Collections.unmodifiableSet(this.nodes.keySet());
	}

	/** @return a read-only view of the node values */
	@Override
	public Collection<V> values() {
		return Collections.unmodifiableCollection(this.nodes.values());
	}

	/** @return a read-only view of the nodes */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(this.nodes).entrySet();
	}

	/*
	 * Graph
	 */

	@Override
	public void addNode(K key, V value) {
		put(key, value);
	}

	@Override
	public E setEdge(K from, K to, E edge) {
		checkNode(from);
		// Only the source must be a node. Both maps get the same edge, and the value returned is
		// the one replaced in edgesFrom.
		this.edgesTo.computeIfAbsent(to, k -> createMap()).put(from, edge);
		return this.edgesFrom.computeIfAbsent(from, k -> createMap()).put(to, edge);
	}

	@Override
	public void removeEdge(K from, K to) {
		final Map<K, E> out = this.edgesFrom.get(from);
		if (out != null) {
			out.remove(to);
		}
		final Map<K, E> in = this.edgesTo.get(to);
		if (in != null) {
			in.remove(from);
		}
	}

	@Override
	public E getEdge(K from, K to) {
		final Map<K, E> out = this.edgesFrom.get(from);
		return out == null ? null : out.get(to);
	}

	@Override
	public boolean hasEdge(K from, K to) {
		final Map<K, E> out = this.edgesFrom.get(from);
		return out != null && out.containsKey(to);
	}

	@Override
	public Collection<E> getEdges() {
		// A new list, ordered by source node, then by target node.
		final List<E> result = new ArrayList<>();
		for (final Map<K, E> out : this.edgesFrom.values()) {
			result.addAll(out.values());
		}
		return result;
	}

	@Override
	public K getTo(K from, E edge) {
		for (final Map.Entry<K, E> e : getEdgesFrom(from).entrySet()) {
			// When several edges share the value the first target in edge order wins; a null edge
			// matches an edge whose value is null.
			if (Objects.equals(e.getValue(), edge)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** @return a read-only view of the edges leaving the node */
	@Override
	public Map<K, E> getEdgesFrom(K from) {
		final Map<K, E> out = this.edgesFrom.get(from);
		// Views, so they follow later changes to the node's edges.
		return out == null ? Collections.<K, E> emptyMap() : Collections.unmodifiableMap(out);
	}

	/** @return a read-only view of the edges reaching the node */
	@Override
	public Map<K, E> getEdgesTo(K to) {
		final Map<K, E> in = this.edgesTo.get(to);
		return in == null ? Collections.<K, E> emptyMap() : Collections.unmodifiableMap(in);
	}

	@Override
	public Set<K> getReachers(Set<K> included) {
		return closure(included, this.edgesTo);
	}

	@Override
	public Set<K> getReached(Set<K> included) {
		return closure(included, this.edgesFrom);
	}

	/**
	 * @param start keys of nodes
	 * @param edges the edges to follow, by node
	 * @return the start keys and the keys of all the nodes that these edges lead to from them
	 */
	protected Set<K> closure(Set<K> start, Map<K, Map<K, E>> edges) {
		// Start keys are kept even when they aren't nodes, and must not hold null, which
		// ArrayDeque rejects. Each key is queued once, so cycles can't loop the search. E.g. with
		// a→b and b→c, getReached({a}) gives [a, b, c] and getReachers({c}) gives [c, b, a].
		final Set<K> result = new LinkedHashSet<>(start);
		final Deque<K> toFollow = new ArrayDeque<>(start);
		while (!toFollow.isEmpty()) {
			final Map<K, E> next = edges.get(toFollow.poll());
			if (next != null) {
				for (final K k : next.keySet()) {
					if (result.add(k)) {
						toFollow.add(k);
					}
				}
			}
		}
		return result;
	}

	@Override
	public void moveKey(K from, K to) {
		checkNode(from);
		// Moving a key onto itself is allowed: the node is removed and added back with its edges,
		// at the end of the iteration order.
		if (this.nodes.containsKey(to) && !Objects.equals(from, to)) {
			throw new IllegalArgumentException("The node " + to + " is already in the graph.");
		}
		// Copies, because remove below drops the edges that the views show.
		final Map<K, E> out = new LinkedHashMap<>(getEdgesFrom(from));
		final Map<K, E> in = new LinkedHashMap<>(getEdgesTo(from));
		final V value = remove(from);
		put(to, value);
		// An edge from the node to itself follows the node on both ends
		for (final Map.Entry<K, E> e : out.entrySet()) {
			setEdge(to, Objects.equals(e.getKey(), from) ? to : e.getKey(), e.getValue());
		}
		for (final Map.Entry<K, E> e : in.entrySet()) {
			// The self-loop is skipped here since the loop above already set it from the new key
			// to itself.
			if (!Objects.equals(e.getKey(), from)) {
				setEdge(e.getKey(), to, e.getValue());
			}
		}
	}

	@Override
	public IDirectedGraph<K, V, E> filterEdges(Predicate<E> filter) {
		// Always a plain DirectedGraph, even when filtering a ConcurrentDirectedGraph. Edges whose
		// target is not a node are kept too.
		final DirectedGraph<K, V, E> result = new DirectedGraph<>();
		for (final Map.Entry<K, V> e : this.nodes.entrySet()) {
			result.put(e.getKey(), e.getValue());
		}
		for (final Map.Entry<K, Map<K, E>> out : this.edgesFrom.entrySet()) {
			for (final Map.Entry<K, E> e : out.getValue().entrySet()) {
				if (filter.test(e.getValue())) {
					result.setEdge(out.getKey(), e.getKey(), e.getValue());
				}
			}
		}
		return result;
	}

	@Override
	public boolean isAcyclic() {
		return getCycles().isEmpty();
	}

	/**
	 * Looks for cycles with a depth-first search: each edge leading back to a node still being searched
	 * closes a cycle. A graph has a cycle if and only if at least one is found.
	 *
	 * @return the cycles found, each as the keys of its nodes in the order of its edges
	 */
	public List<List<K>> getCycles() {
		final List<List<K>> cycles = new ArrayList<>();
		final Set<K> done = new HashSet<>();
		final List<K> path = new ArrayList<>();
		for (final K key : this.nodes.keySet()) {
			if (!done.contains(key)) {
				searchCycles(key, path, done, cycles);
			}
		}
		return cycles;
	}

	/**
	 * Depth-first search for {@link #getCycles()}.
	 *
	 * @param key the node to search from
	 * @param path the nodes being searched, from the start of the search to this node's parent
	 * @param done the nodes already searched
	 * @param cycles the cycles found so far
	 */
	protected void searchCycles(K key, List<K> path, Set<K> done, List<List<K>> cycles) {
		path.add(key);
		// Recursion depth is the length of the current path. An edge to a node on the path closes
		// a cycle: with a→b→a and path [a, b] the cycle is [a, b]; a self-loop on a gives [a].
		for (final K next : getEdgesFrom(key).keySet()) {
			final int onPath = path.indexOf(next);
			if (onPath >= 0) {
				cycles.add(new ArrayList<>(path.subList(onPath, path.size())));
			} else if (!done.contains(next)) {
				searchCycles(next, path, done, cycles);
			}
		}
		path.remove(path.size() - 1);
		// Marked done only after its edges, so nodes still on the path are found through path, not
		// done. Cycles through done nodes are not reported again, so not every cycle is listed,
		// e.g. with a→b→c→a and a→c only [a, b, c] is found.
		done.add(key);
	}

}
