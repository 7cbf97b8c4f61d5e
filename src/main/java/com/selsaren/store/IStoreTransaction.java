package com.selsaren.store;

import com.selsaren.multiversion.IAsyncTransaction;
import com.selsaren.store.impl.UpdateWhereInfo;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;

import java.util.concurrent.CountedCompleter;

/**
 * Store-wide transaction. Each call is routed to the partition transactions.
 */
public interface IStoreTransaction extends IAsyncTransaction, IStore<IStoreTransaction, IStorePartitionTransaction> {

	public void flushStore(CountedCompleter<?> callback);

	public void submitRecord(IRecordReader reader);

	/**
	 * Returns the block after insertion-time update-where triggers have changed it, then submits
	 * it.
	 */
	IByteRecordBlock applyInsertionTimeTriggersThenSubmit(IByteRecordBlock recordBlock);

	/**
	 * Returns false instead of blocking when the record cannot be queued.
	 */
	public boolean submitRecordNonBlocking(IRecordReader reader);

	/**
	 * The reader may hold only a key prefix.
	 */
	public void submitDeletion(IRecordReader prefixReader);

	public void submitDeleteWhere(ICompiledQuery compiledQuery);

	public void submitUpdateWhere(UpdateWhereInfo info);

	/**
	 * Reverts all partitions of this store to the target version.
	 *
	 * @param targetVersion the version of this store to revert to
	 */
	public void submitRevertToVersion(IStoreVersion targetVersion);

	/**
	 * Removes some partitions from the store
	 *
	 * @param partitionToDrop partition ids to drop
	 * @param partitionMap    the partitions mapping as of before this drop.
	 */
	public void dropPartitions(TIntCollection partitionToDrop, TIntIntMap partitionMap);
}
