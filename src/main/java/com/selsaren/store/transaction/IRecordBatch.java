package com.selsaren.store.transaction;

import com.selsaren.store.record.IWritableByteRecordBlock;

/**
 * Generic batch of records.
 *
 */
public interface IRecordBatch {

	/**
	 * @return the number of records in a store
	 */
	public int size(int storeId);

	/**
	 * @return true iff the specified store in this batch has no records to be added
	 */
	public boolean isEmpty(int storeId);

	/**
	 * @return true iff the all the stores in this batch have no records to be added
	 */
	public boolean isEmpty();

	/**
	 * Drains the batch and returns the records at once as an IDrainedRecordBatch.
	 */
	public IDrainedRecordBatch drain();

	/**
	 * Adds a block of records to the current batch.
	 *
	 * @param newRecordBlock the new record block which will be appended to the current one
	 */
	public void addAll(int storeId, IWritableByteRecordBlock newRecordBlock);

}
