package com.selsaren.store.query.plan;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IStoreMetadata;

import java.util.Collection;

/**
 * Represents a store in a queried store tree.
 * Each node of the store tree maps to such an object
 * The node encapsulates the store description and the conditions set for the store
 *
 */
public interface IQueriedStore {
	/**
	 * @return the store description
	 */
	public IStoreMetadata getStore();
	
	/**
	 * @return the conditions of the store
	 */
	public Collection<ICondition> getConditions();

	/**
	 * @return the store search builder set 
	 */
	public IStoreSearchBuilder getStoreSearchBuilder();

	/**
	 * Set the store search builder to use 
	 */
	public void setStoreSearchBuilder(IStoreSearchBuilder builder);
}
