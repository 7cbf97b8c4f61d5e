package com.selsaren.store;

/**
 * Factory which allow to manage partition content (entirely fetched vs. lazy loaded).
 *
 * @param <T> Type of the produced objects.
 */
public interface IPartitionContentFactory<T> {

	/**
	 * Creates an object for a given partition ID and version.
	 *
	 * If a cache is defined you will need to call {@code removeCache()} when the local and/or
	 * version instance is not used anymore.
	 *
	 * @param partitionId partition ID
	 * @param version     version
	 * @return partition content
	 */
	public T create(int partitionId, long version);

	/**
	 * Removes the index content being cached or do nothing it there is none.
	 *
	 * @param partitionId   partition id to uncache
	 * @return the evicted content
	 */
	public T removeCache(int partitionId);

	/**
	 * Cache the index content locally.
	 *
	 * @param partitionId partition id to cache
	 * @param content content to put in the cache
	 */
	public void setCache(int partitionId, T content);

}
