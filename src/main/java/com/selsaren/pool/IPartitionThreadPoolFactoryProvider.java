/*
 * Looks up an IPartitionThreadPoolFactory by its int id.
 */
package com.selsaren.pool;

/**
 * Provides pool factories.
 */
public interface IPartitionThreadPoolFactoryProvider {

	IPartitionThreadPoolFactory getPoolFactory(int id);
}
