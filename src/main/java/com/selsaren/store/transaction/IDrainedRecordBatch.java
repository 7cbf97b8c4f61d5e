package com.selsaren.store.transaction;

import com.selsaren.store.record.IByteRecordBlock;

import java.util.List;

/**
 * View on a batch of store records which have been pushed but not yet processed. When removing elements
 * from the origin {@link IRecordBatch} using {@link IRecordBatch#drain()} calls, a {@link IDrainedRecordBatch} is
 * returned.
 *
 */
public interface IDrainedRecordBatch {

	/**
	 * @return the IDs of the stores to which new records are sent.
	 */
	int[] getStoreIds();

	/**
	 * Return the records to add / remove for the specified store. Each entry in the returned list represents the
	 * records that were recorded within a batch.
	 */
	public List<? extends IByteRecordBlock> get(int storeId);

	/**
	 * @return true if all batches are empty.
	 */
	public boolean isEmpty();
}
