package com.selsaren.store;

import com.selsaren.pool.IMixedWorkloadPool;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;

import java.util.List;
import java.util.Map;

/**
 * Class containing information about a dropped partition.
 */
public interface IDroppedPartitionInformation {

	/**
	 * Returns the partition.
	 * @return the partition.
	 */
	public IMultiVersionStorePartition getPartition();

	/**
	 * Returns the key index.
	 * @return the key index.
	 */
	public IMultiVersionPrimaryRecordIndex getKeyIndex();

	/**
	 * Returns the primary indexes.
	 * @return the primary indexes.
	 */
	public Map<TIntList, IMultiVersionPrimaryRecordIndex> getPrimaryIndexes();

	/**
	 * Returns the secondary indexes.
	 * @return the secondary indexes
	 */
	public Map<TIntList, IMultiVersionSecondaryRecordIndex> getSecondaryIndexes();

	/**
	 * Returns the pool.
	 * @return the pool.
	 */
	public IMixedWorkloadPool getPool();

	/**
	 * Returns the drop condition fields.
	 * @return the drop condition fields.
	 */
	public List<TIntSet> getDropConditionFields();

}
