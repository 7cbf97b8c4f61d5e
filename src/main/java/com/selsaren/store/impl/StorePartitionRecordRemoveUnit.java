package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IRecordReader;

/**
 * Work unit removing a batch of records, given by their key, from a store partition.
 */
public class StorePartitionRecordRemoveUnit extends AStorePartitionRecordUnit {

	/**
	 * Constructor
	 *
	 * @param batchSize the maximum number of records of the unit
	 */
	public StorePartitionRecordRemoveUnit(int batchSize) {
		super(WorkType.Remove, batchSize);
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate impact) {
		final IRecordReader[] elements = records.elements;
		// Only the first length slots hold keys; the array keeps the full capacity of the batch.
		final int length = records.getLength();
		for (int i = 0; i < length; i++) {
			transaction.deleteRecord(elements[i], impact);
		}
	}

}
