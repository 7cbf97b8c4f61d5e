/*
 * Common read surface that both partition transactions and partition versions extend: owning
 * store, partition id, workload pool and task submission, records, references by index and their
 * count, and indexes.
 */
package com.selsaren.store;

import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.ref.IConcreteReference;

import java.util.concurrent.ForkJoinTask;

public interface IStorePartitionView {
	IMultiVersionStore getStore();

	int getPartitionId();

	IMixedWorkloadPool getMixedWorkloadPool();

	void submitTask(ForkJoinTask<?> task);

	IRecordSetView getRecords();

	IConcreteReference getConcreteReference(int referenceIndex);

	int getReferenceCount();

	IPrimaryRecordIndex[] getPrimaryIndexes();

	ISecondaryRecordIndex[] getSecondaryIndexes();
}
