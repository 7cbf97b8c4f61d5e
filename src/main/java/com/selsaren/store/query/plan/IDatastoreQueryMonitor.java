package com.selsaren.store.query.plan;

import com.syvirel.fwk.IPair;

import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * Listener interface to be notified when some field indices are used when querying a store. Used to recommend indices to add
 * to the store configuration based on the use made of them when executing queries.
 *
 */
public interface IDatastoreQueryMonitor {
	/**
	 * Enable index recommendation.
	 */
	void enableStoreIndexRecommendation();

	/**
	 * Disable index recommendation.
	 */
	void disableStoreIndexRecommendation();

	/**
	 * If this monitor is recording index recommendations, clear its buffer for the given store.
	 *
	 * @param storeId The id of the store to clear queries for.
	 */
	void clearStoreIndexRecommendation(final int storeId);

	/**
	 * Recommend indices for the given store.
	 *
	 * @param storeId the id of the store to recommend indices for
	 * @return a list of index candidates with the cost of each of theses
	 */
	List<IPair<TIntSet, Integer>> recommendStoreIndexes(final int storeId);

	/**
	 * Check whether or not index recommendation is enabled.
	 *
	 * @return true if index recommendation is enabled, false otherwise.
	 */
	boolean isStoreIndexRecommendationEnabled();

	/**
	 *
	 * Contribute an IndexSet for the given store. Used to store field usage when querying a store.
	 *
	 * @param storeId The id of the involved store
	 * @param indices The set of indices that are involved in a query.
	 */
	void contributeIndexingCandidates(final int storeId,
			final TIntSet indices);
}
