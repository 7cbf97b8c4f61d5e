package com.selsaren.store.query.plan;

/**
 * Interface for a tree query store node.
 *
 */
public interface ITreeStoreNode {

	/**
	 * @return the ID of the node.
	 */
	public int id();
}
