package com.selsaren.pool;

import com.selsaren.store.IPartitionContentFactory;

/**
 * Factory of {@link IMixedWorkloadPool} per partition, that is also a {@link IPartitionThreadPoolProvider}.
 */
public interface IPartitionThreadPoolFactory extends IPartitionThreadPoolProvider, IPartitionContentFactory<IMixedWorkloadPool> {

}
