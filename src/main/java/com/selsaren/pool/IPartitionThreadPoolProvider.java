package com.selsaren.pool;

import com.selsaren.store.part.INumaNodeSelector;

/**
 * Gives access to the mixed workload pools by id and to the NUMA node selector.
 */
public interface IPartitionThreadPoolProvider {

	/**
	 * Returns the mixed workload pool with the given id.
	 *
	 * @param poolId : the pool id
	 * @return the pool for this id
	 */
	IMixedWorkloadPool getMixedWorkloadPool(int poolId);

	/**
	 * Returns a NUMA node selector.
	 */
	INumaNodeSelector getNumaSelector();
}
