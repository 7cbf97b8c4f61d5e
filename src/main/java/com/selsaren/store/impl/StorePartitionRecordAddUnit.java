package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IRecordReader;

/**
 * Work unit adding a batch of records to a store partition.
 */
public class StorePartitionRecordAddUnit extends AStorePartitionRecordUnit {

	/**
	 * Constructor
	 *
	 * @param batchSize the maximum number of records of the unit
	 */
	public StorePartitionRecordAddUnit(int batchSize) {
		super(WorkType.Add, batchSize);
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate impact) {
		// Records are added in the order they were submitted, so a later record with the same key
		// replaces an earlier one
		final IRecordReader[] elements = records.elements;
		// Only the first length slots hold records; the array keeps the full capacity of the
		// batch.
		final int length = records.getLength();
		for (int i = 0; i < length; i++) {
			transaction.addRecord(elements[i], impact);
		}
	}

}
