package com.selsaren.store.query.plan;

import com.selsaren.store.IStorePartitionView;

import gnu.trove.list.array.TIntArrayList;

/**
 * Interface for partition content operations
 *
 */
public interface ICompiledPartitionContentOperation extends ICompiledPartitionOperation {
	/**
	 * Searches for matching rows
	 * 
	 * @param partition The partition
	 * @param rows The stored rows
	 * @param queryParameters Query parameters.
	 * @return The list of matching row ids
	 */
	public TIntArrayList search(IStorePartitionView partition, TIntArrayList rows, Object[] queryParameters);
}
