package com.selsaren.store.selection;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * A combination of multiple {@link ISelectionListener}.
 */
public interface ICompositeSelectionListener {

	/**
	 * The notification that a transaction started.
	 *
	 * @param trxInfo the transaction initial information
	 * @param version the version of the datastore
	 *
	 * @see ISelectionListener#transactionStarted(IDatastoreVersion, ITransactionInformation)
	 */
	public void transactionStarted(IDatastoreVersion version, ITransactionInformation trxInfo);

	/**
	 * The notification that a transaction completed.  Once this method is called, the underlying {@link ISelection} has
	 * been prepared, so the listener is free to query for any updated information.
	 *
	 * @param version The new state of the datastore.
	 *
	 * @see ISelectionListener#transactionCommitted(IDatastoreVersion)
	 */
	public void transactionCommitted(IDatastoreVersion version);

	/**
	 * Rollback the current transaction performed in the listeners.
	 *
	 * @see ISelectionListener#transactionRolledBack()
	 */
	public void transactionRolledBack();

	/**
	 * The notification that records were added to the delegate store.
	 * @param selectionId The id of the {@link ISelection} the new records belongs to.
	 * @param partitionId Id of the partition of the records was added too
	 * @param newRecords The added records
	 *
	 * @see ISelectionListener#recordsAdded(int, IRecordBlock)
	 */
	public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> newRecords);

	/**
	 * The notification that records were updated in the delegate store.
	 *
	 *
	 * @param selectionId The id of the {@link ISelection} the new records belongs to.
	 * @param partitionId Id of the partition of the records was added too
	 * @param oldRecords The records before the update
	 * @param updatedRecords The records after the update
	 *
	 * @see ISelectionListener#recordsUpdated(int, IRecordBlock, IRecordBlock)
	 */
	public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldRecords, IRecordBlock<IRecordReader> updatedRecords);

	/**
	 * The notification that records were deleted in the delegate store.
	 *
	 *
	 * @param selectionId The id of the {@link ISelection} the new records belongs to.
	 * @param partitionId The id of the partition the records belongs too
	 * @param recordsAndFields The records to delete
	 *
	 * @see ISelectionListener#recordsDeleted(int, IRecordBlock)
	 */
	public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> recordsAndFields);

	/**
	 * The notification that a partition has been dropped from the delegate store.
	 *
	 *
	 * @param selectionId The id of the {@link ISelection} the new records belongs to.
	 * @param partitionId The id of the partition the records belongs too
	 * @param partitionValues The partition values.
	 * @param recordsAndFields The records to delete
	 *
	 * @see ISelectionListener#partitionDropped(int, List, IRecordBlock)
	 */
	public void partitionDropped(int selectionId, int partitionId, List<int[]> partitionValues, IRecordBlock<IRecordReader> recordsAndFields);
}
