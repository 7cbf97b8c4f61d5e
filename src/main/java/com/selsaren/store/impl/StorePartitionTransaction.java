package com.selsaren.store.impl;

import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.MergingStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPrimaryRecordIndexTransaction;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.ISecondaryRecordIndexTransaction;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.TransactionType;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.KeyConstraintViolationException;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Transaction of a {@link IMultiVersionStorePartition}
 */
public class StorePartitionTransaction implements IStorePartitionTransaction {
	/**
	 * Default of 1 << 10 = 1024 records per batch, used when the store properties do not set
	 * BATCH_SIZE_PROPERTY.
	 */
	public static final int DEFAULT_BATCH_SIZE = 1 << 10;
	public static final String BATCH_SIZE_PROPERTY = "batchSize";

	static protected final Logger logger = MessagesDatastore.getLogger(StorePartitionTransaction.class);

	/** Base of the transaction */
	protected final StorePartitionBase base;
	/** Transaction on the {@link #base}'s {@link #getRecords() records}) */
	protected IRecordSetTransaction records;
	/**
	 * Writable {@link IConcreteReference}s for this partition transaction.
	 * <p>
	 * If this transaction is empty, it is null!
	 */
	protected List<IConcreteReferenceTransaction> concreteReferences;
	/**
	 * Array of the partition primary indexes with transaction
	 * <p>
	 * If this transaction is empty, it is null!
	 */
	protected IPrimaryRecordIndexTransaction[] primaryIndexes;
	/**
	 * Array of the partition secondary indexes with transaction
	 * <p>
	 * If this transaction is empty, it is null!
	 */
	protected ISecondaryRecordIndexTransaction[] secondaryIndexes;
	/** Type of transaction */
	protected final TransactionType type;
	/**
	 * Synchronize the creation of batches
	 */
	protected final StorePartitionWorkUnitSynchronizer workUnits;
	/**
	 * Lock to synchronize worker creation
	 */
	protected final Lock workerCreationLock = new ReentrantLock();
	/**
	 * {@link StorePartitionWorker} of the transaction
	 */
	protected StorePartitionWorker worker;
	/**
	 * {@link IStorePartitionUpdate} used to update the partition
	 */
	protected final IStorePartitionUpdate impact;

	/**
	 * Buffer reused for reading keys
	 */
	protected final int[] keyBuffer;

	public StorePartitionTransaction(StorePartitionBase base, TransactionType type) {
		super();

		this.base = base;

		impact = new MergingStorePartitionUpdate(base.mvStorePartition);

		this.workUnits = createWorkUnitSynchronizer(base);
		this.type = type;

		final StorePartitionContent content = base.content;
		if (content != null) {
			setContent(content);
		}

		// A buffer initialized for the key if any
		if (content != null && content.keyIndex != null) {
			// One int slot per key field, so a key over two fields gives int[2]; stays null when
			// the partition has no key index (append-only).
			this.keyBuffer = new int[this.base.content.keyIndex.getKeyFields().length];
		} else {
			this.keyBuffer = null;
		}
	}

	/**
	 * Creates a {@link StorePartitionWorkUnitSynchronizer} owned by this transaction
	 *
	 * @param base StorePartitionBase
	 *
	 * @return StorePartitionWorkUnitSynchronizer
	 */
	protected StorePartitionWorkUnitSynchronizer createWorkUnitSynchronizer(StorePartitionBase base) {
		return new StorePartitionWorkUnitSynchronizer(getBatchSize(base));
	}

	/**
	 * Queries the value of the store set property {@link #BATCH_SIZE_PROPERTY}
	 *
	 * @param base StorePartitionBase
	 *
	 * @return int
	 */
	protected int getBatchSize(StorePartitionBase base) {
		final String batchSizeProp = base.store.getBase().properties.getProperty(BATCH_SIZE_PROPERTY, String.valueOf(DEFAULT_BATCH_SIZE));
		// The property is parsed as a plain int, so a non-numeric value fails here with a
		// NumberFormatException while the transaction is being built.
		return Integer.valueOf(batchSizeProp);
	}

	@Override
	public IMultiVersionStore getStore() {
		return base.store;
	}

	@Override
	public int getPartitionId() {
		return base.partitionId;
	}

	@Override
	public IStorePartitionUpdate getImpact() {
		return impact;
	}

	@Override
	public IRecordSetTransaction getRecords() {
		return records;
	}

	@Override
	public IConcreteReference getConcreteReference(int refIndex) {
		// Only valid after setContent has filled the reference list; the list is indexed in the
		// same order as base.references.
		return concreteReferences.get(refIndex);
	}

	@Override
	public int getReferenceCount() {
		return concreteReferences.size();
	}

	@Override
	public IPrimaryRecordIndexTransaction[] getPrimaryIndexes() {
		return this.primaryIndexes;
	}

	@Override
	public ISecondaryRecordIndexTransaction[] getSecondaryIndexes() {
		return this.secondaryIndexes;
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return base.mixedWorkloadPool;
	}

	@Override
	public void submitRecord(IRecordReader record) {
		// A work unit comes back only when the synchronizer hands one over to run; otherwise the
		// record stays buffered until a later submit or a partition flush.
		final IStorePartitionWorkUnit workUnit = workUnits.add(record);

		if (workUnit != null) {
			flush(workUnit);
		}
	}

	@Override
	public boolean submitRecordNonBlocking(IRecordReader record) {
		final IStorePartitionWorkUnit workUnit = workUnits.add(record);

		if (workUnit != null) {
			// When a unit is handed over, the worker's non-blocking result is returned; a record
			// that was only buffered counts as accepted.
			return flushNonBlocking(workUnit);
		} else {
			// task is enqueued
			return true;
		}
	}

	@Override
	public void submitDeletion(IRecordReader record) {
		final IStorePartitionWorkUnit workUnit = workUnits.remove(record);

		if (workUnit != null) {
			flush(workUnit);
		}
	}

	@Override
	public void submitDeleteWhere(ICompiledQuery query) {
		final IStorePartitionWorkUnit workUnit = workUnits.removeWhere(query);

		if (workUnit != null) {
			this.flush(workUnit);
		}
	}

	@Override
	public void submitUpdateWhere(final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		final IStorePartitionWorkUnit workUnit = workUnits.updateWhere(updateWhereExecutionInfo);

		if (workUnit != null) {
			this.flush(workUnit);
		}
	}

	protected void submitUpdateWhereNonBlocking(final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		final IStorePartitionWorkUnit workUnit = workUnits.updateWhere(updateWhereExecutionInfo);

		if (workUnit != null) {
			this.flushNonBlocking(workUnit);
		}
	}

	@Override
	public void submitRevertToVersion(IStorePartitionVersion targetVersionExcluded) {
		final IStorePartitionWorkUnit workUnit = workUnits.revertToVersion(targetVersionExcluded);

		if (workUnit != null) {
			flush(workUnit);
		}
	}

	@Override
	public void submitTask(ForkJoinTask<?> task) {
		base.submitTask(task);
	}

	@Override
	public void addRecord(IRecordReader record, IStorePartitionUpdate update) {
		Object fence = acquireFence();

		try {
			unsafeAddRecord(record, update);
		} finally {
			releaseFence(fence);
		}
	}

	protected void unsafeAddRecord(IRecordReader record, IStorePartitionUpdate update) {

		final StorePartitionContent content = base.content;

		// Without a key index every record is a new row, so no previous version is looked up and
		// nothing is deleted.
		if (content.keyIndex == null) {
			// Append only table
			final int row = records.add(record);

			// Integer.MAX_VALUE is the "no row" marker used by the record set and every index, so
			// an add that returns it has no slot left.
			if (row == Integer.MAX_VALUE) {
				throw new QuartetRuntimeException(
						"Partition capacity exceeded, cannot add record.");
			}

			addRecordFieldIndexesAndReferences(record, row, Integer.MAX_VALUE);

			if (update != null) {
				update.recordAdded(row);
			}

		} else {

			// keyBuffer is shared, so the key must be transferred and used here before any other
			// call overwrites it.
			final IPrimaryRecordIndexTransaction keyIndexTransaction = content.keyIndex.getOrCreateTransaction();

			// Remap from Object[] to int[] (key only which is what we are looking for)
			transferKeyInBuffer(record);

			// Search for a previous version to index
			final int previousRow = keyIndexTransaction.getRow(keyBuffer);

			if (previousRow != Integer.MAX_VALUE) {

				// We found a previous version of the record in the store partition
				// from this transaction
				if (!content
						.getRecords()
						.getMostRecentVersion()
						.exists(previousRow)) {

					// Handle duplicate keys:
					// the first input can be overridden with a specific listener.
					IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction = base.store.getBase().duplicateKeyWithinTransaction;

					// The listener is consulted only for a key already added within this
					// transaction; without a listener, or when it returns false, the later record
					// replaces the earlier one like any update.
					if (duplicateKeyWithinTransaction != null) {
						final boolean overriden = duplicateKeyWithinTransaction
								.onDuplicateKeyWithinTransaction(
										record,
										records.read(previousRow),
										getStore().getMetadata(),
										getStore().getDictionaryProvider(),
										base.content.keyIndex.getKeyFields(),
										base.partitionId);
						// If the input has been overridden by the listener,
						// cancel the overriding.
						if (overriden) {
							// The earlier row is kept: nothing is added or indexed and the update
							// is not notified.
							return;
						}
					}
				}
			}

			// check if we need to perform the update or not in case the previous row exist
			// to avoid creating a row that is equal to the previous one.
			if (previousRow != Integer.MAX_VALUE && this.getStore().getMetadata().updateOnlyIfDifferent()) {
				// Only when the metadata asks for it: an identical record returns before any row
				// is added, so no new version is created and the update sees nothing.
				IRecordReader prevRecord = this.getRecords().read(previousRow);
				if (Records.sameContent(record, prevRecord)) {
					// record is equal -> do nothing
					return;
				}
			}

			// Add the new tuple to the partition
			final int row = records.add(record);

			// Index in keyIndex
			final int otherPrevious = keyIndexTransaction.index(keyBuffer, row);
			// keyBuffer has not changed since getRow, so the row replaced in the key index must be
			// the one found above; this is only checked with assertions enabled.
			assert otherPrevious == previousRow;

			// The previous row is deleted before indexing because
			// addRecordFieldIndexesAndReferences reads it back with readDeleted.
			if (previousRow != Integer.MAX_VALUE) {
				// Remove the previous tuple from the store partition
				records.delete(previousRow);

				// Index the new tuple
				addRecordFieldIndexesAndReferences(record, row, previousRow);

				// Update of a previous version
				if (update != null) {
					update.recordUpdated(previousRow, row);
				}
			} else {

				// Index the new tuple
				addRecordFieldIndexesAndReferences(record, row, Integer.MAX_VALUE);

				if (update != null) {
					update.recordAdded(row);
				}
			}
		}
	}

	/**
	 * Transfers the representative key of the record in {@link #keyBuffer} without boxed allocations.
	 *
	 * @param record IRecordReader
	 */
	protected void transferKeyInBuffer(IRecordReader record) {
		// Each call overwrites keyBuffer, whose length was fixed in the constructor to the key
		// field count; key fields are read as ints, not boxed values.
		final int[] fields = base.content.getKeyIndex().getKeyFields();
		final int length = fields.length;
		final int[] buffer = keyBuffer;
		for (int i = 0; i < length; i++) {
			final int keyField = fields[i];
			buffer[i] = record.readInt(keyField);
		}
	}

	/**
	 * Indexes a newly added row in every writable primary and secondary index and notifies
	 * references. previousRow is Integer.MAX_VALUE when there is no previous version; otherwise it
	 * must already be deleted from the records.
	 */
	protected void addRecordFieldIndexesAndReferences(IRecordReader record, int row, int previousRow) {
		// Index the record in all registered IIndex
		// If the the row exists in the Index and we override it,
		// the previous tuple should be the next parameter
		final StorePartitionContent content = base.content;

		IRecordReader previousRecord = previousRow != Integer.MAX_VALUE
				? content.records.getTransaction().readDeleted(previousRow)
				: null;
		assert previousRow == Integer.MAX_VALUE || previousRecord != null;

		for (int i = 0; i < content.writePrimaryIndexes.size(); ++i) {
			final IMultiVersionPrimaryRecordIndex fieldIndex = content.writePrimaryIndexes.get(i);
			final IPrimaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			final int otherPreviousRow = trans.index(record, row);
			// Three outcomes from a primary index: Integer.MAX_VALUE while a previous version
			// exists means the old version sat under another key, so its entry is removed;
			// previousRow means the entry was replaced in place; any other row already holds this
			// key, which breaks uniqueness.
			if (otherPreviousRow == Integer.MAX_VALUE && previousRow != Integer.MAX_VALUE) {
				// A previous record exists but not in this index.
				// In this case, delete it from it!
				trans.index(previousRecord, Integer.MAX_VALUE);
			} else if (otherPreviousRow != previousRow) {
				// Duplicate (not the previous record)
				throw new KeyConstraintViolationException(record,
						content.records.getTransaction().read(otherPreviousRow),
						base.store.getMetadata(),
						base.store.getDictionaryProvider(),
						fieldIndex.getKeyFields(),
						base.partitionId
						);
			}
		}

		for (int i = 0; i < content.writeSecondaryIndexes.size(); ++i) {
			final IMultiVersionSecondaryRecordIndex fieldIndex = content.writeSecondaryIndexes.get(i);
			final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			// The old version is removed before the new row is indexed, so the secondary index
			// never holds both rows for one record.
			if (previousRow != Integer.MAX_VALUE) {
				trans.remove(previousRecord, previousRow);
			}
			trans.index(record, row);
		}

		// Update the references
		for (IConcreteReferenceTransaction concreteReferenceTransaction : concreteReferences) {
			// Every reference is told that this owner row changed, whether it was added or
			// replaces a previous one.
			concreteReferenceTransaction.ownerUpdated(row);
		}
	}

	/**
	 * Removes the record in all primary and secondary indexes.
	 * Does not remove in key index.
	 *
	 * @param record IRecordReader
	 * @param row int
	 */
	protected void deleteRecordFieldIndexes(IRecordReader record, int row) {
		// The key index is not touched here; callers remove the key themselves.
		deleteRecordPrimaryFieldIndexes(record);
		for (IMultiVersionSecondaryRecordIndex fieldIndex : base.content.writeSecondaryIndexes) {
			final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			trans.remove(record, row);
		}
	}

	/**
	 * Removes the records in all primary indexes.
	 *
	 * @param record IRecordReader
	 */
	protected void deleteRecordPrimaryFieldIndexes(IRecordReader record) {
		for (IMultiVersionPrimaryRecordIndex fieldIndex : base.content.writePrimaryIndexes) {
			final IPrimaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
			// Indexing under Integer.MAX_VALUE removes the record's key from that primary index.
			trans.index(record, Integer.MAX_VALUE);
		}
	}

	@Override
	public void deleteRecord(IRecordReader record, IStorePartitionUpdate update) {

		if (base.content.keyIndex == null) {
			throw new UnsupportedOperationException("Deletions are not supported in append-only partitions. " + this);
		}

		// Remap from Object[] to int[] (key only which is what we are looking for)
		transferKeyInBuffer(record);

		// The overload taking the key point acquires the fence itself.
		deleteRecord(keyBuffer, update);
	}

	@Override
	public void deleteRecord(int row, IRecordReader record, IStorePartitionUpdate update) {
		Object fence = acquireFence();

		try {
			unsafeDeleteRecord(row, record, update);
		} finally {
			releaseFence(fence);
		}
	}

	/**
	 * Every mutating entry point holds this fence for its whole duration and releases it in a
	 * finally block, even when the mutation throws.
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	/**
	 * row and record must describe the same tuple: record supplies the key and field values used
	 * to unindex the row after it is deleted.
	 */
	protected void unsafeDeleteRecord(int row, IRecordReader record, IStorePartitionUpdate update) {
		records.delete(row);

		final IMultiVersionPrimaryRecordIndex keyIndex = base.content.keyIndex;

		if (keyIndex != null) {
			transferKeyInBuffer(record);
			final IPrimaryRecordIndexTransaction trans = keyIndex.getOrCreateTransaction();
			trans.index(keyBuffer, Integer.MAX_VALUE);
		}

		deleteRecordFieldIndexes(record, row);

		if (update != null) {
			update.recordDeleted(row);
		}
	}

	protected void deleteRecord(final int[] point, IStorePartitionUpdate update) {
		Object fence = acquireFence();

		try {
			unsafeDeleteRecord(point, update);
		} finally {
			releaseFence(fence);
		}
	}

	protected void unsafeDeleteRecord(final int[] point, IStorePartitionUpdate update) {
		final StorePartitionContent content = base.content;

		if (content.keyIndex == null) {
			throw new UnsupportedOperationException("Deletions are not supported in append-only partitions. " + this);
		}

		// Get the row of the record to delete
		final IPrimaryRecordIndexTransaction trans = content.keyIndex.getOrCreateTransaction();

		final int row = trans.getRow(point);

		if (row != Integer.MAX_VALUE) {

			// Read before deleting, since the old values are needed to remove the row from the
			// field indexes.
			final IRecordReader previousRecord = records.read(row);

			// Delete the record
			records.delete(row);

			// Remove the tuple point from the key index
			trans.index(point, Integer.MAX_VALUE);

			deleteRecordFieldIndexes(previousRecord, row);

			if (update != null) {
				update.recordDeleted(row);
			}
		} else {
			// We didn't find any record to delete.
			onRemoveUnknownKey(base.store.getBase(), point.clone(), // For listener purpose, dont alter the original dictionarized value.
					getStore().getMetadata(),
					getStore().getDictionaryProvider(),
					content.keyIndex.getKeyFields(),
					base.partitionId);
		}

	}

	/**
	 * Deleting a key that is not present is not an error; it is silently ignored unless a listener
	 * is registered on the store.
	 */
	static protected void onRemoveUnknownKey(
			StoreBase base,
			int[] dictionarizedIndexValue,
			IStoreMetadata storeMetadata,
			Records.IDictionaryProvider dictionaryProvider,
			int[] primaryIndexFields,
			int partitionId) {
		IStoreDescriptionBuilder.IRemoveUnknownKeyListener listener = base.removeUnknownKeyListener;
		if (listener != null)
		{
			listener.onRemoveUnknownKey(
					dictionarizedIndexValue,
					storeMetadata,
					dictionaryProvider,
					primaryIndexFields,
					partitionId);
		}
	}

	@Override
	public void deleteWhere(ICursor cursor, IStorePartitionUpdate update) {
		final IMultiVersionPrimaryRecordIndex keyIndex = base.content.keyIndex;
		// Append-only partitions have no key index, so only the field indexes are updated for
		// them.
		final IPrimaryRecordIndexTransaction keyTransaction = keyIndex == null ? null : keyIndex.getOrCreateTransaction();

		// First pass: secondary index entries of all matching rows are removed before any row is
		// deleted.
		while (cursor.next()) {
			final IRecordReader record = cursor.getRecord();
			final int row = cursor.getCurrentRow();

			// Delete the record in all secondary indexes
			for (IMultiVersionSecondaryRecordIndex fieldIndex : base.content.writeSecondaryIndexes) {
				final ISecondaryRecordIndexTransaction trans = fieldIndex.getOrCreateTransaction();
				trans.remove(record, row);
			}
		}

		// The second pass relies on the cursor yielding the same rows again after rewind; it
		// rereads each record from the records rather than the cursor.
		cursor.rewind();

		while (cursor.next()) {
			final int row = cursor.getCurrentRow();

			final IRecordReader previousRecord = records.read(row);

			// Delete the record
			records.delete(row);

			// Remove the tuple point from the key index
			if (keyTransaction != null) {
				transferKeyInBuffer(previousRecord);
				keyTransaction.index(keyBuffer, Integer.MAX_VALUE);
			}

			deleteRecordPrimaryFieldIndexes(previousRecord);

			if (update != null) {
				update.recordDeleted(row);
			}
		}
	}

	@Override
	public void updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo, IStorePartitionUpdate storePartitionUpdate) {
		new StorePartitionUpdateWhereRunner(this, updateWhereExecutionInfo, storePartitionUpdate).run();
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		// All queued work is flushed and the worker awaited first, so every submitted change is in
		// place before references and then the content are committed.
		forceFlushPartition();

		for (IMultiVersionConcreteReference ref : base.references) {
			ref.commit(epoch);
		}

		// Commit the content
		final StorePartitionContent content = base.content;
		// Content is null once the partition has been rolled back.
		if (content != null) {
			content.commit(epoch);
		}
	}

	/**
	 * Flush queued work units to the load executor.
	 *
	 * @param newEpochCompleter the {@link CountedCompleter} if we want to wait the completion of the partition load to create a new epoch.
	 * @return whether any flushes occurred.
	 */
	@Override
	public boolean flushPartitionNonBlocking(CountedCompleter<?> newEpochCompleter) {
		return forceFlushPartitionNonBlocking(newEpochCompleter);
	}

	/**
	 * Drains every pending work unit. With a completer, it loops until the last unit flushed is a
	 * notifying unit for that completer, so the epoch waits for all work queued before it; the
	 * notify may itself be buffered, hence the next pass.
	 */
	protected boolean forceFlushPartitionNonBlocking(CountedCompleter<?> newEpochCompleter) {
		boolean hasFlushed = false;
		while (true) {
			IStorePartitionWorkUnit lastFlushed = null;

			// Submit all existing workUnits to the load executor
			IStorePartitionWorkUnit last;
			while ((last = workUnits.renew()) != null) {
				flushNonBlocking(last);
				lastFlushed = last;
				hasFlushed = true;
			}

			// Done when no completer is given or when the last flushed unit notifies it
			if (newEpochCompleter == null || lastFlushed instanceof StorePartitionNotifyingUnit
					&& ((StorePartitionNotifyingUnit) lastFlushed).completer == newEpochCompleter) {
				return hasFlushed;
			}

			// Notifies that a new epoch should be created.
			submitNotifyNonBlocking(newEpochCompleter);
		}
	}

	protected void submitNotifyNonBlocking(CountedCompleter<?> newEpochCompleter) {
		// Increment pending count in order to force an epoch wait
		newEpochCompleter.addToPendingCount(1);
		final IStorePartitionWorkUnit batch = workUnits.notifies(newEpochCompleter);
		if (batch != null) {
			flushNonBlocking(batch);
		}
	}

	public void forceFlushPartition() {
		// Records may be submitted while waiting, so passes repeat until one flushes nothing; the
		// final wait covers a first pass that found nothing queued while earlier batches still
		// run.
		while (forceFlushPartitionNonBlocking(null)) {
			awaitWorkerCompletion();
		}
		awaitWorkerCompletion();
	}

	@Override
	public void awaitWorkerCompletion() {
		if (worker != null) {
			// Wait for the current queue of StorePartitionWorker to complete
			worker.awaitCompletion();
		}
	}

	@Override
	public void commit(IEpoch epoch) {

	}

	@Override
	public boolean isEmpty() {
		// A transaction is empty exactly when it was created with a null type.
		return type == null;
	}

	@Override
	public void rollback() {
		// A dropped partition cannot be rolled back.
		if (base.mvStorePartition.isDropped()) {
			throw new QuartetRuntimeException("Unable to roll back the drop operation");
		}

		final StorePartitionContent content = base.content;
		// Already rolled back
		if (content == null) {
			return;
		}

		// Stop all threads operating on the content
		if (worker != null) {
			// The worker is stopped before buffered units are dropped and the content rolled back,
			// so no worker keeps writing into rolled-back content; the next flush creates a new
			// worker.
			worker.stopCompletion();
			worker = null;
		}
		// Drop all buffered changes in the work units
		workUnits.renew();

		// Rollback the actual content
		content.rollback();

		// Rollback all references
		for (IMultiVersionConcreteReference ref : base.references) {
			ref.rollback();
		}
	}

	/**
	 * Retrieves the existing {@link StorePartitionWorker} or creates a new one.
	 *
	 * @return StorePartitionWorker
	 */
	public StorePartitionWorker getOrCreateWorker() {
		// The lock is taken only when no worker is seen, and the field is checked again under the
		// lock so at most one worker is created.
		StorePartitionWorker worker = this.worker;
		if (worker == null) {
			// Synchronized on the Lock object
			workerCreationLock.lock();
			try {
				// Double-check
				worker = this.worker;
				if (worker == null) {
					worker = new StorePartitionWorker(this, type);

					this.worker = worker;
				}
			} finally {
				workerCreationLock.unlock();
			}
		}

		return worker;
	}

	/**
	 * Flushes the batch by submitting it to this transaction's {@link StorePartitionWorker}.
	 *
	 * @param batch IStorePartitionWorkUnit batch to submit
	 */
	protected void flush(IStorePartitionWorkUnit batch) {
		// An empty batch never creates a worker.
		if (!batch.isEmpty()) {
			getOrCreateWorker().submit(batch);
		}
	}

	/**
	 * Flushes the batch by submitting it to this transaction's {@link StorePartitionWorker}.
	 *
	 * @param batch IStorePartitionWorkUnit batch to submit
	 */
	protected boolean flushNonBlocking(IStorePartitionWorkUnit batch) {
		if (!batch.isEmpty()) {
			return getOrCreateWorker().submitNonBlocking(batch);
		}

		// An empty batch counts as accepted.
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + " [base=");
		builder.append(base);
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Collects at most one added and one deleted row; -1 means unset, and assertions reject a
	 * second add or delete.
	 */
	protected static class StorePartitionSingleUpdate implements IStorePartitionUpdate {
		protected final IMultiVersionStorePartition partition;
		protected int addedRow = -1, deletedRow = -1;

		/**
		 * @param partition the partition that the rows belong to
		 */
		public StorePartitionSingleUpdate(IMultiVersionStorePartition partition) {
			this.partition = partition;
		}

		@Override
		public IMultiVersionStorePartition getPartition() {
			return partition;
		}

		@Override
		public void recordAdded(int row) {
			assert addedRow == -1 : addedRow;
			addedRow = row;
		}

		@Override
		public void recordDeleted(int row) {
			assert deletedRow == -1 : deletedRow;
			deletedRow = row;
		}

		@Override
		public void recordUpdated(int deletedRow, int addedRow) {
			assert this.addedRow == -1 : this.addedRow;
			assert this.deletedRow == -1 : this.deletedRow;
			this.addedRow = addedRow;
			this.deletedRow = deletedRow;
		}

		@Override
		public int size() {
			return 1;
		}

		@Override
		public void execute(IStorePartitionUpdate.IProcedure proc) {
			// Always reported as an update, with -1 on the side that was not set.
			proc.recordUpdated(deletedRow, addedRow);
		}

		public boolean isRecordUpdated() {
			return addedRow != -1 && deletedRow != -1;
		}

		public boolean isEmpty() {
			return addedRow == -1 && deletedRow == -1;
		}

		protected void reset() {
			addedRow = -1;
			deletedRow = -1;
		}
	}

	/**
	 * Sets the partition transaction content
	 *
	 * @param content StorePartitionContent
	 */
	public void setContent(StorePartitionContent content) {
		// Opens a transaction on every index and reference up front and replaces the previous
		// arrays and list wholesale.
		records = content.getRecords().getOrCreateTransaction();

		final IMultiVersionPrimaryRecordIndex[] mvPrimaryIndexes = content.getPrimaryIndexes();
		final int numPrimaryIndexes = mvPrimaryIndexes.length;
		final IPrimaryRecordIndexTransaction[] primaryIndexes = new IPrimaryRecordIndexTransaction[numPrimaryIndexes];
		for (int i = 0; i < numPrimaryIndexes; i++) {
			primaryIndexes[i] = mvPrimaryIndexes[i].getOrCreateTransaction();
		}
		this.primaryIndexes = primaryIndexes;

		final IMultiVersionSecondaryRecordIndex[] mvSecondaryIndexes = content.getSecondaryIndexes();
		final int numSecondaryIndexes = mvSecondaryIndexes.length;
		final ISecondaryRecordIndexTransaction[] secondaryIndexes = new ISecondaryRecordIndexTransaction[numSecondaryIndexes];
		for (int i = 0; i < numSecondaryIndexes; i++) {
			secondaryIndexes[i] = mvSecondaryIndexes[i].getOrCreateTransaction();
		}
		this.secondaryIndexes = secondaryIndexes;

		// Concrete references
		List<IMultiVersionConcreteReference> mvConcreteRefs = base.references;
		final int numConcreteRefs = mvConcreteRefs.size();
		final List<IConcreteReferenceTransaction> concreteReferences = new ArrayList<>(numConcreteRefs);
		for (IMultiVersionConcreteReference mvRef : mvConcreteRefs) {
			concreteReferences.add(mvRef.getOrCreateTransaction());
		}
		this.concreteReferences = concreteReferences;
	}
}
