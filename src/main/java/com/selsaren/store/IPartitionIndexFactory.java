package com.selsaren.store;

/**
 * Specialization of {@link IPartitionContentFactory} adding the {@link #removeCacheButKeepDictionary(int)}
 * method that only removes the index from the cache but keeps the
 * dictionary object in case it can be used later.
 *
 * @param <T> Type of the produced objects, indices.
 */
public interface IPartitionIndexFactory<T> extends IPartitionContentFactory<T> {

	/**
	 * Remove the cached index but keeps the dictionary.
	 *
	 * @param partitionId the partition to uncache
	 * @return the uncached index
	 */
	public T removeCacheButKeepDictionary(int partitionId);
}
