package com.selsaren.store.query.plan;

import java.util.Collection;

/**
 * Interface for a node of the plan to be of a store.
 */
public interface IStoreQueryPlanToBe {
	/**
	 * Inserts a node after the current one with the given id.
	 * 
	 * @param id
	 *            The id of the node to be inserted
	 * @return The successor nodes.
	 */
	Collection<IStoreQueryPlanToBe> insertAfter(int id);

	/**
	 * Inserts a node before the current one with the given id and returns it.
	 * 
	 * @param id
	 *            The id of the node to be inserted
	 * @return The predecessor node.
	 */
	IStoreQueryPlanToBe insertBefore(int id);

	/**
	 * @return the ids of the stores to be inserted before the current one
	 */
	int[] getBefore();

	/**
	 * @return the ids of the stores to be inserted after the current one
	 */
	int[] getAfter();
}
