package com.selsaren.graph;

import java.util.Collection;

/**
 * A directed graph in which several edges can go from a node to another: the edge between two nodes is
 * the collection of these single edges.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the single edges
 */
public interface IDirectedMultiGraph<K, V, E> extends IDirectedGraph<K, V, Collection<E>> {

	/**
	 * Adds a single edge between two nodes of the graph, beside the ones already there. The target
	 * node may be added afterwards.
	 *
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @param edge the single edge
	 * @throws IllegalArgumentException if the source node is not in the graph
	 */
	void addEdge(K from, K to, E edge);

	/**
	 * @return all the single edges of the graph
	 */
	Collection<E> getSingleEdges();

}
