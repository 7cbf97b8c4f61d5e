package com.selsaren.index.impl;

import com.selsaren.store.IPartitionIndexFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link IPartitionIndexFactory} that creates a {@link Map} of indexes, and links
 * them to specific field indexes in the partition.
 * As the result of {@link #removeCache(int)} operations, this factory
 * returns a {@link Map} of the different arrays
 * 
 *
 * @param <K> Field index
 * @param <T> the created index returned by each sub factory.
 */
public class MapPartitionContentFactory<K, T> implements IPartitionIndexFactory<Map<K, T>> {

	/** The map of factories */
	protected final Map<K, IPartitionIndexFactory<T>> subFactories;

	/**
	 * Creates a factory from the given sub factories.
	 *
	 * @param subFactories
	 *            the {@link IPartitionIndexFactory} for each key.
	 */
	public MapPartitionContentFactory(Map<K, IPartitionIndexFactory<T>> subFactories) {
		this.subFactories = subFactories;
	}


	/**
	 * @see com.selsaren.store.IPartitionIndexFactory#create(int, long)
	 */
	@Override
	public Map<K, T> create(int partitionId, long epoch) {
		// LinkedHashMap keeps the sub-factories' iteration order in the result.
		Map<K, T> result = new LinkedHashMap<>();
		for (Map.Entry<K, IPartitionIndexFactory<T>> entry : subFactories.entrySet()) {
			result.put(entry.getKey(), entry.getValue().create(partitionId, epoch));
		}
		return result;
	}

	/**
	 * @return the number of sub factories.
	 */
	public int size() {
		return subFactories.size();
	}

	@Override
	public Map<K, T> removeCache(int partitionId) {
		Map<K, T> oldObject = new HashMap<>();
		// Each sub-factory's removed cache is kept under its key, so setCache can hand it back.
		for (Map.Entry<K, IPartitionIndexFactory<T>> e : subFactories.entrySet()) {
			oldObject.put(e.getKey(), e.getValue().removeCache(partitionId));
		}
		return oldObject;
	}

	@Override
	public void setCache(int partitionId, Map<K, T> object) {
		// Only keys present in the given map are restored. A key with no sub-factory fails on the
		// null returned by get.
		for (Map.Entry<K, T> e : object.entrySet()) {
			subFactories.get(e.getKey()).setCache(partitionId, e.getValue());
		}
	}

	@Override
	public Map<K, T> removeCacheButKeepDictionary(int partitionId) {
		Map<K, T> oldObject = new HashMap<>();
		for (Map.Entry<K, IPartitionIndexFactory<T>> e : subFactories.entrySet()) {
			oldObject.put(e.getKey(), e.getValue().removeCacheButKeepDictionary(partitionId));
		}
		return oldObject;
	}

}
