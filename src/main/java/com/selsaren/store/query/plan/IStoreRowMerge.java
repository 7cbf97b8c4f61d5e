package com.selsaren.store.query.plan;

/**
 * A single store row merge operation.
 *
 */
public interface IStoreRowMerge extends IPartitionOperation {

	/**
	 * @return true if the merge is done from owner to target,
	 * false if it is done from target to owner.
	 */
	public boolean fromOwnerToTarget();

}
