package com.selsaren.store.selection.impl;

import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * An {@link Update} is a wrapper containing information around an update.
 * When the selection is committed the updates will be forwarded to the different listeners.
 *
 */
public interface Update {

	/**
	 * Forward this update to the given listener
	 *
	 * @param listener
	 */
	public void forward(ICompositeSelectionListener listener);

	/**
	 * Update for a transaction starting
	 */
	public static class TransactionStartedUpdate implements Update {

		/**
		 * The datastore version corresponding to this update
		 */
		protected final IDatastoreVersion datastoreVersion;

		/**
		 * Transaction information to pass on to the listener
		 */
		protected final ITransactionInformation info;

		/**
		 * The version history to maintain the frozen epochs
		 */
		protected final IVersionHistory<IDatastoreSchemaVersion> versionHistory;

		/**
		 * Constructor
		 * @param dv the {@link IDatastoreVersion} corresponding to this {@link TransactionStartedUpdate}
		 * @param info information on the current transaction
		 * @param versionHistory version history to mark the epochs
		 */
		public TransactionStartedUpdate(IDatastoreVersion dv, ITransactionInformation info, IVersionHistory<IDatastoreSchemaVersion> versionHistory){
			this.datastoreVersion = dv;
			this.info = info;
			this.versionHistory = versionHistory;
			// The epoch stays marked from construction until forward runs, so the version history
			// keeps this epoch available to the listener; an update that is never forwarded leaves
			// its epoch marked.
			this.versionHistory.markEpoch(this.datastoreVersion.getEpochId());
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			// The listener is notified before the unmark, so the epoch is still held while
			// transactionStarted reads the version. If transactionStarted throws, the unmark is
			// skipped and the epoch stays marked.
			listener.transactionStarted(this.datastoreVersion, this.info);

			// Unmark the epoch ID : the listener has been notified and does not need to hold a reference
			// to this epoch anymore
			this.versionHistory.unmarkEpoch(this.datastoreVersion.getEpochId());
		}

	}

	/**
	 * Update for a committed transaction
	 */
	public static class TransactionCommittedUpdate implements Update {

		/**
		 * The datastore version corresponding to this update
		 */
		protected final IDatastoreVersion datastoreVersion;

		/**
		 * Constructor
		 *
		 * @param dv the {@link IDatastoreVersion} corresponding to this update
		 */
		public TransactionCommittedUpdate(IDatastoreVersion dv) {
			this.datastoreVersion = dv;
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			listener.transactionCommitted(this.datastoreVersion);
		}

	}

	/**
	 * Update for a rolled back transaction
	 */
	public static class TransactionRolledBackUpdate implements Update {

		@Override
		public void forward(ICompositeSelectionListener listener) {
			listener.transactionRolledBack();
		}

	}

	/**
	 * {@link Update} for clearing the content of the selection
	 */
	public static class ClearedUpdate implements Update {

		protected final int selectionId;

		public ClearedUpdate(int selectionId) {
			this.selectionId = selectionId;
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			// Only clearable listeners that report isClearable receive the clear; any other
			// listener gets nothing from this update, not even a fallback notification.
			if (listener instanceof IClearableCompositeSelectionListener) {
				// Notify the listener
				if (((IClearableCompositeSelectionListener) listener).isClearable()) {
					((IClearableCompositeSelectionListener) listener).cleared(this.selectionId);
				}
			}
		}
	}

	/**
	 * Abstract update used for both removals and additions
	 */
	public static abstract class ARecordUpdate implements Update {

		protected final int selectionId;

		/**
		 * The records added to or removed from the partition
		 */
		protected final IRecordBlock<IRecordReader> records;

		/**
		 * Id of modified partition
		 */
		protected final int partitionId;

		/**
		 * Shared state for additions and deletions; the block is kept by reference and handed to
		 * the listener as is.
		 */
		public ARecordUpdate(int selectionId, IRecordBlock<IRecordReader> records, int partitionId){
			this.records = records;
			this.partitionId = partitionId;
			this.selectionId = selectionId;
		}

	}

	/**
	 * Update for an addition to the selection
	 */
	public static class RecordAddedUpdate extends ARecordUpdate {

		public RecordAddedUpdate(int selectionId, IRecordBlock<IRecordReader> records, int partitionId) {
			super(selectionId, records, partitionId);
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			listener.recordsAdded(this.selectionId, this.partitionId, this.records);
		}

	}

	/**
	 * Update for a deletion in the selection
	 */
	public static class RecordDeletedUpdate extends ARecordUpdate {

		public RecordDeletedUpdate(int selectionId, IRecordBlock<IRecordReader> records, int partitionId) {
			super(selectionId, records, partitionId);
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			listener.recordsDeleted(this.selectionId, this.partitionId, this.records);
		}

	}

	/**
	 * Update for an update in the selection
	 */
	public static class RecordUpdatedUpdate implements Update {

		protected final int partitionId;

		protected final int selectionId;

		/**
		 * The records removed from the partition
		 */
		protected final IRecordBlock<IRecordReader> oldRecords;

		/**
		 * The records added to the partition
		 */
		protected final IRecordBlock<IRecordReader> newRecords;

		/**
		 * Argument order is selection, partition, old, new, and forward passes them in that same
		 * order to recordsUpdated.
		 */
		public RecordUpdatedUpdate(
				int selectionId,
				int partitionId,
				IRecordBlock<IRecordReader> oldRecords,
				IRecordBlock<IRecordReader> newRecords) {
			this.selectionId = selectionId;
			this.partitionId = partitionId;
			this.oldRecords = oldRecords;
			this.newRecords = newRecords;
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			listener.recordsUpdated(this.selectionId, this.partitionId, this.oldRecords, this.newRecords);
		}

	}

	/**
	 * Update for a drop in the selection
	 */
	public static class PartitionDropUpdate implements Update {

		protected final int selectionId;

		protected final int partitionId;

		/**
		 * The field ranges associated to the partitions removed
		 */
		protected final List<int[]> dropConditionsFields;

		/**
		 * The records removed from the partition
		 */
		protected final IRecordBlock<IRecordReader> records;

		/**
		 * The constructor takes the partition before the condition fields, matching the order
		 * passed to partitionDropped.
		 */
		public PartitionDropUpdate(
				int selectionId,
				int partitionId,
				List<int[]> dropConditionsFields,
				IRecordBlock<IRecordReader> records) {
			this.selectionId = selectionId;
			this.dropConditionsFields = dropConditionsFields;
			this.records = records;
			this.partitionId = partitionId;
		}

		@Override
		public void forward(ICompositeSelectionListener listener) {
			listener.partitionDropped(
					this.selectionId,
					this.partitionId,
					this.dropConditionsFields,
					this.records);
		}

	}

}
