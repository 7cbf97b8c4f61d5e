package com.selsaren.store.query.plan;

import com.selsaren.store.query.condition.ICompiledOperation;

/**
 * Interface for all operations
 *
 */
public interface IOperation {

	/**
	 * @return the cost of the operation
	 */
	public int getCost();

	/**
	 * Compiles the operation
	 * @param partitionId The partition ID
	 * @return the Compiled condition
	 */
	public abstract ICompiledOperation compile(int partitionId);

	/**
	 * @return A summary describing the operation
	 */
	public abstract String getSummary();
}
