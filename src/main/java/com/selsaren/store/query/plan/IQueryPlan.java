package com.selsaren.store.query.plan;

import java.util.List;

/**
 * Represents a query plan
 *
 */
public interface IQueryPlan {
	/**
	 * @return The plan operations
	 */
	public List<IOperation> getOperations();
	
	/**
	 * @return the plan cost
	 */
	public int getCost();
}
