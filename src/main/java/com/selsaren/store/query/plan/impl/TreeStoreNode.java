package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.plan.ITreeStoreNode;

/**
 * Node of a tree of stores, as built by the query and selection compilers, identified by its id.
 */
public class TreeStoreNode implements ITreeStoreNode {

	/** The id of the node, unique in its tree; the root is 0 */
	protected final int id;

	/**
	 * Constructor
	 *
	 * @param id the id of the node in its tree
	 */
	public TreeStoreNode(int id) {
		this.id = id;
	}

	@Override
	public int id() {
		return id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof, so a subclass node with the same id is equal to this one; hashCode returns
		// the id to stay consistent.
		return obj instanceof TreeStoreNode && ((TreeStoreNode) obj).id == id;
	}

	@Override
	public String toString() {
		return "Node " + id;
	}

}
