/*
 * Declares the write side of one store partition within a transaction, and narrows the view's
 * record set, reference and index getters to transactional types. Work enters in two ways. Submit
 * methods take a record, key record, compiled query, update-where info or target version. Direct
 * methods (addRecord, deleteRecord, deleteWhere, updateWhere) also take an IStorePartitionUpdate,
 * the same type getImpact returns.
 */
package com.selsaren.store;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.impl.StorePartitionUpdateWhereUnit;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.ref.IConcreteReference;

import java.util.concurrent.CountedCompleter;

public interface IStorePartitionTransaction extends IStorePartitionView, ITransaction {

	boolean flushPartitionNonBlocking(CountedCompleter<?> callback);

	void awaitWorkerCompletion();

	IStorePartitionUpdate getImpact();

	@Override
	IRecordSetTransaction getRecords();

	@Override
	IConcreteReference getConcreteReference(int referenceIndex);

	@Override
	IPrimaryRecordIndexTransaction[] getPrimaryIndexes();

	@Override
	ISecondaryRecordIndexTransaction[] getSecondaryIndexes();

	void submitRecord(IRecordReader record);

	/**
	 * Non-blocking variant of submitRecord; the boolean tells the caller whether the record was
	 * taken.
	 */
	boolean submitRecordNonBlocking(IRecordReader record);

	void submitDeletion(IRecordReader keyRecord);

	void submitDeleteWhere(ICompiledQuery query);

	void submitUpdateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo info);

	void submitRevertToVersion(IStorePartitionVersion targetVersion);

	void addRecord(final IRecordReader reader, IStorePartitionUpdate update);

	void deleteRecord(IRecordReader keyReader, IStorePartitionUpdate update);

	void deleteRecord(int key, IRecordReader record, IStorePartitionUpdate update);

	void deleteWhere(ICursor cursor, IStorePartitionUpdate storePartitionUpdate);

	void updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo, IStorePartitionUpdate update);
}
