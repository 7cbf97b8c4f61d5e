package com.selsaren.store.query.plan;

import gnu.trove.list.TIntList;

/**
 * Contract for partition operations that filter the rows of a partition, exposing the fields they
 * read and how selective they are.
 */
public interface IPartitionContentOperation extends IPartitionOperation {
	/**
	 * @return The field indexes used by the operation if any
	 */
	public abstract TIntList getFieldIndexes();
	
	/**
	 * @return The selectivity of the operation
	 */
	public Selectivity getSelectivity();
}
