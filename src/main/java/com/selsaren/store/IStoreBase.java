/*
 * Declares the contract of a multi-version store: its partition thread-pool factory, indexed
 * fields, outgoing and incoming references and referencing stores, partition dropping guarded by a
 * lock with a rollback call, and update-where triggers run at commit time or at insertion time.
 */
package com.selsaren.store;

import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.store.ref.IMultiVersionReference;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntObjectMap;

import java.util.List;
import java.util.concurrent.locks.Lock;

public interface IStoreBase extends IStore<IMultiVersionStore, IMultiVersionStorePartition> {

	IPartitionThreadPoolFactory getPoolFactory();
	int[] getIndexedFields();

	void registerAllReferences(IMultiVersionReference[] references);
	@Override
	List<IMultiVersionReference> getReferences();
	List<IMultiVersionReference> getIncomingReferences();

	/**
	 * Keyed by int, each entry pairs a list of int arrays with a store partition.
	 */
	TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> getDroppedPartitions();
	void rollbackDropOperation();

	Lock getPartitionLock();
	public IDroppedPartitionInformation dropPartition(IMultiVersionStorePartition concreteStorePartition);

	List<IUpdateWhereInfo> getCommitTimeUpdateWhereTriggers();
	List<IInsertionTimeUpdateWhereInfo> getInsertionTimeUpdateWhere();
	
	List<IMultiVersionStore> getReferencingStores();
}
