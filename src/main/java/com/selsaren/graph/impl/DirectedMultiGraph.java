package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedMultiGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * {@link IDirectedMultiGraph} over a {@link DirectedGraph} whose edges are lists of single edges.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the single edges
 */
public class DirectedMultiGraph<K, V, E> extends DirectedGraph<K, V, Collection<E>> implements IDirectedMultiGraph<K, V, E> {

	@Override
	public void addEdge(K from, K to, E edge) {
		// The first single edge between two nodes creates the list, and later ones append to it.
		// Equal single edges are all kept.
		Collection<E> edges = getEdge(from, to);
		if (edges == null) {
			edges = new ArrayList<>();
			setEdge(from, to, edges);
		}
		edges.add(edge);
	}

	@Override
	public Collection<E> getSingleEdges() {
		// A single edge appears once for each time it was added, in the order of getEdges, then of
		// each list.
		final List<E> result = new ArrayList<>();
		for (final Collection<E> edges : getEdges()) {
			result.addAll(edges);
		}
		return result;
	}

}
