package com.selsaren.graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A directed graph whose nodes are the entries of a map: each node has a key and a value, and at most
 * one edge, holding a value, goes from a node to another.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public interface IDirectedGraph<K, V, E> extends Map<K, V> {

	/**
	 * Adds a node, or replaces the value of an existing one.
	 *
	 * @param key the key of the node
	 * @param value the value of the node
	 */
	void addNode(K key, V value);

	/**
	 * Sets the edge between two nodes of the graph. The target node may be added afterwards.
	 *
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @param edge the value of the edge
	 * @return the value of the edge it replaces, <code>null</code> if there was none
	 * @throws IllegalArgumentException if the source node is not in the graph
	 */
	E setEdge(K from, K to, E edge);

	/**
	 * Removes the edge between two nodes, if any.
	 *
	 * @param from the key of the source node
	 * @param to the key of the target node
	 */
	void removeEdge(K from, K to);

	/**
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @return the value of the edge between the two nodes, <code>null</code> if there is none
	 */
	E getEdge(K from, K to);

	/**
	 * @return the values of all the edges of the graph
	 */
	Collection<E> getEdges();

	/**
	 * @param from the key of the source node
	 * @param edge the value of an edge leaving that node
	 * @return the key of the node that this edge reaches, <code>null</code> if no edge leaving the node has
	 *         this value
	 */
	K getTo(K from, E edge);

	/**
	 * @param from the key of a node
	 * @return the edges leaving that node, by the key of the node they reach (empty for an unknown node)
	 */
	Map<K, E> getEdgesFrom(K from);

	/**
	 * @param to the key of a node
	 * @return the edges reaching that node, by the key of the node they leave (empty for an unknown node)
	 */
	Map<K, E> getEdgesTo(K to);

	/**
	 * @param included keys of nodes
	 * @return these keys and the keys of all the nodes from which a path of edges leads to one of them
	 */
	Set<K> getReachers(Set<K> included);

	/**
	 * @param included keys of nodes
	 * @return these keys and the keys of all the nodes that a path of edges leads to from one of them
	 */
	Set<K> getReached(Set<K> included);

	/**
	 * @param from the key of the source node
	 * @param to the key of the target node
	 * @return whether an edge goes from the first node to the second
	 */
	boolean hasEdge(K from, K to);

	/**
	 * Gives a new key to a node, which keeps its value and its edges.
	 *
	 * @param from the current key of the node
	 * @param to the new key of the node
	 * @throws IllegalArgumentException if the node is not in the graph, or if another node has the new key
	 */
	void moveKey(K from, K to);

	/**
	 * @param filter the test that the edges to keep pass
	 * @return a new graph with the same nodes, and only the edges that pass the filter
	 */
	IDirectedGraph<K, V, E> filterEdges(Predicate<E> filter);

	/**
	 * @return whether no path of edges leads from a node back to itself
	 */
	boolean isAcyclic();

}
