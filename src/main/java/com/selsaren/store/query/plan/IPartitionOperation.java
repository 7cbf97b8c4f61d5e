package com.selsaren.store.query.plan;

/**
 * Interface for all partition operations
 *
 */
public interface IPartitionOperation {

	/**
	 * @return the cost of the operation
	 */
	public int getCost();

	/**
	 * Compiles the operation
	 * @param partitionId The partition ID
	 * @return the Compiled condition
	 */
	public abstract ICompiledPartitionOperation compile(int partitionId);

	/**
	 * @param queriedStore The queried store
	 * @return A summary describing the operation associated to the queried store
	 */
	public abstract String getSummary(IQueriedStore queriedStore);
}
