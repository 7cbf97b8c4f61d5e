package com.selsaren.store.query;

/**
 * Asynchronous callback interface for store queries run over multi-partition stores
 *
 */
public interface IPartitionedGenericResultAcceptor<T> {
	/**
	 * Method called by partition-worker threads to report query results for each partition of a store
	 *
	 * @param partitionId - the id of the partition from which the records were read
	 * @param results - the result records
	 */
	void onResult(int partitionId, T results) throws Throwable;

	/**
	 * Method called when processing has been completed by all partition-worker threads
	 */
	void complete() throws Throwable;

	/**
	 * Method called if even a single partition-worker threads has failed during processing
	 */
	void completeExceptionally(Throwable ex);
}
