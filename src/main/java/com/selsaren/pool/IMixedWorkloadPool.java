package com.selsaren.pool;

import java.util.concurrent.ForkJoinPool;

/**
 * Interface for mixed workloads thread pool: a pool that can handle queries and transactions.
 */
public interface IMixedWorkloadPool {

	/**
	 * @return The pool id
	 */
	int getPoolId();

	/**
	 * @return the transaction pool
	 */
	ForkJoinPool getTransactionPool();

	/**
	 * @return the query pool
	 */
	ForkJoinPool getQueryPool();

	/**
	 * Stop all threads
	 */
	void stop();
}
