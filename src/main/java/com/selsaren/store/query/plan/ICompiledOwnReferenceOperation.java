package com.selsaren.store.query.plan;

import com.selsaren.store.IStorePartitionView;

import gnu.trove.list.array.TIntArrayList;

/**
 * Interface for compiled reference chain operations.
 */
public interface ICompiledOwnReferenceOperation extends ICompiledReferenceOperation {

	/**
	 * Proceeds a row matching.
	 * 
	 * @param partition The partition.
	 * @param matchingRowsHolder The matching rows holder.
	 * @return The list of matching rows
	 */
	public TIntArrayList proceed(IStorePartitionView partition, IMatchingRowsHolder matchingRowsHolder);

	/**
	 * Gets the id of the reference.
	 * 
	 * @return the id of the reference.
	 */
	int getReferenceId();

}
