package com.selsaren.graph;

import java.util.Collection;

/**
 * A {@link IDirectedGraph} shaped as a tree: edges go from a parent to its children, and every node but
 * the root has one parent.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public interface ITree<K, V, E> extends IDirectedGraph<K, V, E> {

	/**
	 * @return the key of the root node
	 */
	K getRoot();

	/**
	 * @param node the key of a node
	 * @return the key of its parent, <code>null</code> for the root
	 */
	K getParent(K node);

	/**
	 * @param node the key of a node
	 * @return the keys of its children, in the order they were added
	 */
	Collection<K> getChildren(K node);

	/**
	 * Adds a node as a new child of a node of the tree.
	 *
	 * @param parent the key of the parent node
	 * @param child the key of the new node
	 * @param value the value of the new node
	 * @param edge the value of the edge from the parent to the new node
	 * @throws IllegalArgumentException if the parent is not in the tree, or the child already is
	 */
	void addChild(K parent, K child, V value, E edge);

}
