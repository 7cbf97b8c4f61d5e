package com.selsaren.graph.impl;

import com.selsaren.graph.ITree;

import java.util.Collection;
import java.util.Map;

/**
 * {@link ITree} over a {@link DirectedGraph}: the edges go from the parents to their children.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public class Tree<K, V, E> extends DirectedGraph<K, V, E> implements ITree<K, V, E> {

	/** The key of the root node */
	protected final K root;

	/**
	 * Creates a tree holding only its root.
	 *
	 * @param rootKey the key of the root node
	 * @param rootValue the value of the root node
	 */
	public Tree(K rootKey, V rootValue) {
		// The root gets no incoming edge, so getParent gives null for it.
		this.root = rootKey;
		put(rootKey, rootValue);
	}

	@Override
	public K getRoot() {
		return this.root;
	}

	@Override
	public K getParent(K node) {
		final Map<K, E> in = getEdgesTo(node);
		// addChild gives each added node exactly one incoming edge, so the first key is its
		// parent.
		return in.isEmpty() ? null : in.keySet().iterator().next();
	}

	@Override
	public Collection<K> getChildren(K node) {
		return getEdgesFrom(node).keySet();
	}

	@Override
	public void addChild(K parent, K child, V value, E edge) {
		checkNode(parent);
		// Refusing a known node keeps one parent per node and no cycles. The child is put before
		// the edge, so the edge ends at an existing node.
		if (containsKey(child)) {
			throw new IllegalArgumentException("The node " + child + " is already in the tree.");
		}
		put(child, value);
		setEdge(parent, child, edge);
	}

}
