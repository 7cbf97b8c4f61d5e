package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Drives a {@link IDirectedGraphVisitor} over the nodes of a {@link IDirectedGraph}, in an order that the
 * edges and a {@link VisitDirection} set. The nodes are visited one after the other in the calling
 * thread, which every visitor supports.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public class DirectedGraphVisitOrganizer<K, V, E> {

	/**
	 * @param graph the graph
	 * @param key the key of a node
	 * @param direction the direction of the visit
	 * @return the nodes that the visit must reach after this one, with their edges
	 */
	protected Map<K, E> next(IDirectedGraph<K, V, E> graph, K key, VisitDirection direction) {
		// With INDIRECT the edges are walked backwards, so the nodes after a node are the sources
		// of the edges reaching it.
		return direction == VisitDirection.DIRECT ? graph.getEdgesFrom(key) : graph.getEdgesTo(key);
	}

	/**
	 * @param graph the graph
	 * @param key the key of a node
	 * @param direction the direction of the visit
	 * @return the nodes that the visit must reach before this one, with their edges
	 */
	protected Map<K, E> previous(IDirectedGraph<K, V, E> graph, K key, VisitDirection direction) {
		// Always the opposite edge map to next, so an edge counted as "before" one node is walked
		// as "after" its other end.
		return direction == VisitDirection.DIRECT ? graph.getEdgesTo(key) : graph.getEdgesFrom(key);
	}

	/**
	 * Visits every node once, each after all the nodes before it in the given direction: with
	 * {@link VisitDirection#DIRECT} after the sources of the edges reaching it, with
	 * {@link VisitDirection#INDIRECT} after the targets of the edges leaving it.
	 *
	 * @param graph the graph to visit
	 * @param visitor the visitor of the nodes
	 * @param direction the direction of the visit
	 * @throws VisitException if the graph has a cycle, found before any visit, or if a visit fails
	 */
	public void accept(IDirectedGraph<K, V, E> graph, IDirectedGraphVisitor<K, V, E> visitor, VisitDirection direction) throws VisitException {
		// Number of nodes still to visit before each node
		final Map<K, Integer> waiting = new HashMap<>();
		// Queue of nodes whose count fell to zero. It starts with the nodes that have nothing
		// before them. Among ready nodes it is first in, first out.
		final Deque<K> ready = new ArrayDeque<>();
		for (final K key : graph.keySet()) {
			// Counts distinct neighbour nodes, not edges, because each neighbour is a single map
			// key. This matches the single decrement each one gives below.
			final int before = previous(graph, key, direction).size();
			waiting.put(key, before);
			if (before == 0) {
				ready.add(key);
			}
		}
		final List<K> order = new ArrayList<>(graph.size());
		while (!ready.isEmpty()) {
			final K key = ready.poll();
			order.add(key);
			for (final K next : next(graph, key, direction).keySet()) {
				// Each node before this one takes one off its count. Zero means all of them are
				// already in the order. Nodes on a cycle, or reached only through one, never get
				// there.
				if (waiting.merge(next, -1, Integer::sum) == 0) {
					ready.add(next);
				}
			}
		}
		// Every node left out of the order is reported. Example: edges a→b, b→c, c→b give order
		// [a] and left [b, c].
		if (order.size() < waiting.size()) {
			final List<K> left = new ArrayList<>(graph.keySet());
			left.removeAll(order);
			throw new VisitException("The graph has a cycle among the nodes " + left + ", they have no order to be visited in.");
		}
		// Visits start only once the whole order is known, so a cycle throws before the visitor
		// sees any node. A failing visit stops the rest.
		for (final K key : order) {
			visitor.visit(key, graph.get(key));
		}
	}

	/**
	 * Visits every node once, depth first: each node is visited before the nodes after it in the given
	 * direction, starting from the nodes with none before them (then, for nodes only reached through a
	 * cycle, from the first one left). Starting nodes and the nodes after each node are taken in the
	 * order of the comparator.
	 *
	 * @param graph the graph to visit
	 * @param visitor the visitor of the nodes
	 * @param direction the direction of the visit
	 * @param comparator the order of the nodes at the same step
	 * @throws VisitException if a visit fails
	 */
	public void acceptDepthFirst(
			IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction,
			Comparator<? super K> comparator) throws VisitException {
		final List<K> keys = new ArrayList<>(graph.keySet());
		// Sorted once, so the starting nodes follow the comparator, not the key set's iteration
		// order.
		keys.sort(comparator);
		final Set<K> visited = new HashSet<>();
		for (final K key : keys) {
			// First pass starts only from nodes with nothing before them. Without cycles, each
			// node is then reached from a start before it could be started on its own.
			if (previous(graph, key, direction).isEmpty()) {
				visitDepthFirst(graph, visitor, direction, comparator, key, visited);
			}
		}
		// Second pass reaches nodes left only behind cycles. Visited keys return at once, so each
		// new walk starts at the first unvisited key in comparator order.
		for (final K key : keys) {
			visitDepthFirst(graph, visitor, direction, comparator, key, visited);
		}
	}

	/**
	 * Visits a node, if not visited yet, then the nodes after it, depth first.
	 *
	 * @param graph the graph to visit
	 * @param visitor the visitor of the nodes
	 * @param direction the direction of the visit
	 * @param comparator the order of the nodes after this one
	 * @param key the key of the node
	 * @param visited the nodes already visited
	 * @throws VisitException if a visit fails
	 */
	protected void visitDepthFirst(
			IDirectedGraph<K, V, E> graph,
			IDirectedGraphVisitor<K, V, E> visitor,
			VisitDirection direction,
			Comparator<? super K> comparator,
			K key,
			Set<K> visited) throws VisitException {
		// Set.add is false for a node already visited. This stops both repeated visits and endless
		// walks around cycles.
		if (!visited.add(key)) {
			return;
		}
		visitor.visit(key, graph.get(key));
		final List<K> nextKeys = new ArrayList<>(next(graph, key, direction).keySet());
		nextKeys.sort(comparator);
		for (final K next : nextKeys) {
			// One stack frame per node on the current path.
			visitDepthFirst(graph, visitor, direction, comparator, next, visited);
		}
	}

}
