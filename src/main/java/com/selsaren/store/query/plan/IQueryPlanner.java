package com.selsaren.store.query.plan;

import com.selsaren.store.query.IQuery;

/**
 * Interface for a query planner.
 *
 */
public interface IQueryPlanner {
	/**
	 * Creates a query plan given a query and the QueryStoreTree.
	 *
	 * @param query The query.
	 * @param queryStoreTree The store tree over which the query has to be executed.
	 * @return The query plan.
	 */
	IQueryPlan getPlan(IQuery query, IQueryStoreTree queryStoreTree);
}
