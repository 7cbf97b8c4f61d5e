package com.selsaren.store.selection;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * An observer of an underlying datastore for notification of any changes of interest on an {@link IContinuousSelection}.
 */
public interface ISelectionListener {

	/**
	 * The notification that a transaction started.
	 *
	 * @param trxInfo the transaction initial information
	 * @param version the version of the datastore
	 */
	public void transactionStarted(IDatastoreVersion version, ITransactionInformation trxInfo);

	/**
	 * The notification that a transaction completed.  Once this method is called, the underlying {@link ISelection} has
	 * been prepared, so the listener is free to query for any updated information.
	 *
	 * @param version The new state of the datastore.
	 */
	public void transactionCommitted(IDatastoreVersion version);

	/**
	 * Rollback the current transaction performed in the listeners.
	 */
	public void transactionRolledBack();

	/**
	 * The notification that records were added to the delegate store.
	 *
	 *
	 * @param partitionId Id of the partition of the records was added to
	 * @param newRecords The added records
	 */
	public void recordsAdded(int partitionId, IRecordBlock<IRecordReader> newRecords);
	
	/**
	 * The notification that records were deleted in the delegate store.
	 *
	 *
	 * @param partitionId The id of the partition the records belongs to
	 * @param recordsAndFields The records to delete
	 */
	public void recordsDeleted(int partitionId, IRecordBlock<IRecordReader> recordsAndFields);
	
	/**
	 * The notification that records were updated in the delegate store.
	 *
	 *
	 * @param partitionId The id of the partition the records belong to
	 * @param oldRecords The records before the update
	 * @param updatedRecords The records after the update
	 */
	public void recordsUpdated(int partitionId, IRecordBlock<IRecordReader> oldRecords, IRecordBlock<IRecordReader> updatedRecords);
	
	/**
	 * The notification that a partition has been dropped from the delegate store.
	 *
	 * 
	 * @param partitionId The id of the dropped partition
	 * @param partitionValues The partition values.
	 * @param recordsAndFields The records to delete
	 */
	public void partitionDropped(int partitionId, List<int[]> partitionValues, IRecordBlock<IRecordReader> recordsAndFields);
}
