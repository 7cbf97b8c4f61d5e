/*
 * Lookups, by store name, of the factories that build per-partition record indexes: one key index,
 * plus primary and secondary index factories keyed by a TIntList.
 */
package com.selsaren.index;

import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IPartitionIndexFactory;

import gnu.trove.list.TIntList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interface defining a store index
 * 
 */
public interface IIndexBank {
	/**
	 * Primary indexes come back as a LinkedHashMap, so callers iterating them see a stable
	 * insertion order.
	 */
	public IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex> getKeyIndex(String storeName);

	/**
	 * @param storeName
	 * @return
	 */
	public LinkedHashMap<TIntList, IPartitionIndexFactory<IMultiVersionPrimaryRecordIndex>> getPrimaryIndexes(String storeName);

	/**
	 * @param storeName
	 * @return
	 */
	public Map<TIntList, IPartitionIndexFactory<IMultiVersionSecondaryRecordIndex>> getSecondaryIndexes(String storeName);

}
