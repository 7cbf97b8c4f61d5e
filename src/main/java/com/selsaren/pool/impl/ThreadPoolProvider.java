/*
 * Gives each store a factory that maps each partition to a shared pair in QFSPools: the store's
 * NUMA selector picks a node, which is folded onto the available slots.
 */
package com.selsaren.pool.impl;

import com.selsaren.index.impl.APartitionContentFactory;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.pool.IPartitionThreadPoolFactoryProvider;
import com.selsaren.store.part.INumaNodeSelector;

public class ThreadPoolProvider implements IPartitionThreadPoolFactoryProvider {
	
	protected final IPartitionThreadPoolFactory[] storeFactories;
	
	public ThreadPoolProvider(INumaNodeSelector[] numaNodeSelectors) {
		IPartitionThreadPoolFactory[] storeFactories = new IPartitionThreadPoolFactory[numaNodeSelectors.length];
		for(int i = 0; i < storeFactories.length; i++) {
			storeFactories[i] = new StoreThreadPoolFactory(numaNodeSelectors[i]);
		}
		
		this.storeFactories = storeFactories;
	}

	@Override
	public IPartitionThreadPoolFactory getPoolFactory(int storeId) {
		// storeId indexes the factories built from the constructor's selector array, one per
		// selector.
		return storeFactories[storeId];
	}
	
	public static class StoreThreadPoolFactory extends APartitionContentFactory<IMixedWorkloadPool> implements IPartitionThreadPoolFactory {
		
		protected final INumaNodeSelector selector;
		
		public StoreThreadPoolFactory(INumaNodeSelector selector) {
			super();
			this.selector = selector;
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool(int partitionId) {
			// The modulo keeps the index within the slot count, e.g. node 3 with 2 slots gives
			// slot 1; under FREE every partition gets slot 0.
			return QFSPools.getMixedWorkloadPool(selector.getNumaNode(partitionId) % QFSPools.getPoolCount());
		}

		@Override
		protected IMixedWorkloadPool createForNewPartition(int partitionId, long epoch) {
			// The epoch is ignored, so partitions on one node share one pool instance.
			return getMixedWorkloadPool(partitionId);
		}
		
		@Override
		public INumaNodeSelector getNumaSelector() {
			return selector;
		}
		
	}

}
