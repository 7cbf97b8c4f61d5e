package com.selsaren.plan.impl;

import com.selsaren.column.IColumnarTable;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.multiversion.squash.ISquashableStorePartitionVersion;
import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.plan.IRecordStream;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.record.impl.FilteredRecordBlock;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.transaction.impl.TransactionalStorePartitionView;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link IPartitionTransactionContent}.
 */
public class IncrementalPartitionTransactionContent extends APartitionTransactionContent {

	/** Store partition where we get the new records from */
	protected final IStorePartitionView partitionForNewRecords;
	/** Store partition where we get the old records from */
	protected final IStorePartitionView partitionForRemovedRecords;
	/** Record flatten for the added records (part of transaction job) */
	protected final RecordFlattener addedRecordsFlattener;
	/** Record flatten for the removed records (part of transaction job) */
	protected final RecordFlattener removedRecordsFlattener;
	/** Record flatten for the dropped records (part of transaction job) */
	protected final RecordFlattener droppedRecordsFlattener;

	/** Update of the content of the store partition at a given version */
	protected final IStorePartitionUpdate partitionUpdate;
	/** Drop conditions and the dropped store partition */
	protected final IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition;

	/**
	 * Constructor.
	 *
	 * @param partitionId The identifier of the store partition affected by the
	 * transaction content query
	 * @param selectionId Id of selection target by this transaction content
	 * @param partition Store partition in which the content query will be applied
	 * @param flatteningInstructions Used to flatten records
	 * @param format The format of records in this transaction
	 * @param partitionPool The {@link IMixedWorkloadPool} in charge of the execution
	 * of this partition's jobs
	 * @param partitionUpdate Update of the content of the store partition at a given version
	 * @param droppedPartition partition of dropped records
	 */
	public IncrementalPartitionTransactionContent(
			int partitionId,
			int selectionId,
			IMultiVersionStorePartition partition,
			int[] flatteningInstructions,
			IRecordFormat format,
			IMixedWorkloadPool partitionPool,
			IStorePartitionUpdate partitionUpdate,
			IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {
		super(partitionId, selectionId, format, partitionPool);
		this.partitionUpdate = partitionUpdate;
		// A null partition leaves both flatteners null; the reader then has only the dropped data
		// to work with.
		if (partition != null) {
			this.partitionForNewRecords = new TransactionalStorePartitionView(partition);
			// Added records come through a transactional view of the partition and removed records
			// from its most recent committed version, so the two flatteners read opposite sides of
			// the transaction.
			this.partitionForRemovedRecords = partition.getMostRecentVersion();

			this.addedRecordsFlattener =
					new RecordFlattener(this.partitionForNewRecords, flatteningInstructions, format);
			this.removedRecordsFlattener =
					new RecordFlattener(this.partitionForRemovedRecords, flatteningInstructions, format);
		} else {
			this.partitionForNewRecords = null;
			this.partitionForRemovedRecords = null;

			this.addedRecordsFlattener = null;
			this.removedRecordsFlattener = null;
		}
		this.droppedPartition = droppedPartition;
		// The dropped flattener reads from the right-hand element of the pair, the most recent
		// version of the dropped partition; the left-hand element holds the drop conditions.
		if (droppedPartition != null) {
			ISquashableStorePartitionVersion droppedPartitionView = droppedPartition.getRight().getMostRecentVersion();

			this.droppedRecordsFlattener =
					new RecordFlattener(droppedPartitionView, flatteningInstructions, format);
		} else {
			this.droppedRecordsFlattener = null;
		}
	}

	@Override
	public IPartitionTransactionContentReader createReader() {
		return new IncrementalPartitionTransactionContentReader(
				this.addedRecordsFlattener,
				this.removedRecordsFlattener,
				this.droppedRecordsFlattener,
				this.partitionId,
				this.selectionId,
				this.format,
				this.partitionPool,
				this.partitionUpdate,
				this.droppedPartition);
	}

	@Override
	protected CancellableRecursiveTask<Void> createPublishTask(final Collection<ICompositeSelectionListener> listeners) {
		return new CancellableRecursiveTask<Void>() {

			private static final long serialVersionUID = 1L;

			@Override
			protected Void compute() {

				IPartitionTransactionContentReader reader = IncrementalPartitionTransactionContent.this.createReader();
				IDroppedRecordStream droppedContentStream = reader.getDroppedContentStream();
				IRecordStream addedRecordsStream = reader.getAddedRecordsStream();
				IRecordStream deletedRecordsStream = reader.getDeletedRecordsStream();
				IPair<IRecordStream, IRecordStream> updatedRecordsStream = reader.getUpdatedRecordsStreams();

				// Create a buffer and re-use it for all reads
				if (droppedContentStream != null || addedRecordsStream != null || deletedRecordsStream != null || updatedRecordsStream != null) {
					// One buffer is created only if some stream exists and is then shared by all
					// streams, replaced only through reuseOrCreateRecordBuffer.
					IWritableRecordBlock<IRecordReader> recordsBuffer = reader.createRecordBlock();
					// Publishing order is dropped, added, updated, then deleted; listeners receive
					// events in that order for each partition.
					if (droppedContentStream != null) {
						List<int[]> dropConditionFields = droppedContentStream.getDropConditionFields();
						while (droppedContentStream.transfer(recordsBuffer) > 0) {
							// Otherwise fire events
							for (ICompositeSelectionListener listener : listeners) {
								listener.partitionDropped(getSelectionId(), getPartitionId(), dropConditionFields, recordsBuffer);
							}
							// Re-use current buffer if possible or create a new one
							recordsBuffer = reuseOrCreateRecordBuffer(reader, recordsBuffer);
						}
					}
					if (addedRecordsStream != null) {
						while (addedRecordsStream.transfer(recordsBuffer) > 0) {
							// Otherwise fire events
							for (ICompositeSelectionListener listener : listeners) {
								listener.recordsAdded(getSelectionId(), getPartitionId(), recordsBuffer);
							}
							// Re-use current buffer if possible or create a new one
							recordsBuffer = reuseOrCreateRecordBuffer(reader, recordsBuffer);
						}
					}
					if (updatedRecordsStream != null) {
						IRecordStream newUpdatedRecordsStream = updatedRecordsStream.getLeft();
						IRecordStream oldUpdatedRecordsStream = updatedRecordsStream.getRight();
						// A second buffer is needed because old and new values of the same records
						// must be held at the same time for comparison.
						IWritableRecordBlock<IRecordReader> oldValuesRecordBuffer = reader.createRecordBlock();

						// Both streams are drained in lockstep; the old-values stream is assumed
						// to deliver the same number of records per block as the new one, and only
						// the new stream's count ends the loop.
						while (newUpdatedRecordsStream.transfer(recordsBuffer) > 0) {
							oldUpdatedRecordsStream.transfer(oldValuesRecordBuffer);

							IPair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>>  recordsToPublish =
									this.filterUpdateBlocks(recordsBuffer, oldValuesRecordBuffer);

							// Listeners are only called when at least one record actually changed.
							if (recordsToPublish.getRight().size() != 0 && recordsToPublish.getLeft().size() != 0) {
								for (ICompositeSelectionListener listener : listeners) {
									listener.recordsUpdated(getSelectionId(), getPartitionId(), recordsToPublish.getRight(), recordsToPublish.getLeft());
								}
							}

							recordsBuffer = reuseOrCreateRecordBuffer(reader, recordsBuffer);
							// Each side has its own buffer, so the old values keep their own block
							// alongside the new ones in every round.
							oldValuesRecordBuffer = reuseOrCreateRecordBuffer(reader, oldValuesRecordBuffer);
						}
					}
					if (deletedRecordsStream != null) {
						while (deletedRecordsStream.transfer(recordsBuffer) > 0) {
							// Otherwise fire events
							for (ICompositeSelectionListener listener : listeners) {
								listener.recordsDeleted(getSelectionId(), getPartitionId(), recordsBuffer);
							}
							// Re-use current buffer if possible or create a new one
							recordsBuffer = reuseOrCreateRecordBuffer(reader, recordsBuffer);
						}
					}
				}

				return null;
			}

			protected IPair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>> filterUpdateBlocks(
					IRecordBlock<IRecordReader> newValues,
					IRecordBlock<IRecordReader> oldValues) {

				Iterator<IRecordReader> oldIt = oldValues.iterator();
				Iterator<IRecordReader> newIt = newValues.iterator();

				// Not a very good variable name, but what we are actually selecting are the records
				// that differ between old and new values, these records should be published.
				TIntArrayList validIndexes = null;

				int idx = 0;
				while (oldIt.hasNext() && newIt.hasNext()) {
					IRecordReader oldRec = oldIt.next();
					IRecordReader newRec = newIt.next();

					// A missing record on either side breaks the pairing of old and new values, so
					// it fails fast and names the partition.
					if (oldRec == null) {
						throw new NullPointerException(MessageUtil.formMessage("datastore", "EXC_NULL_RECORD_BEFORE", new Object[] {IncrementalPartitionTransactionContent.this.partitionUpdate.getPartition()}));
					}
					if (newRec == null) {
						throw new NullPointerException(MessageUtil.formMessage("datastore", "EXC_NULL_RECORD_AFTER", new Object[] {IncrementalPartitionTransactionContent.this.partitionUpdate.getPartition()}));
					}

					// Unchanged records are tracked lazily: until the first equal pair appears,
					// validIndexes stays null, meaning every record so far differs and the blocks
					// can be published unfiltered.
					if (oldRec.equals(newRec)) {
						if (validIndexes == null) {
							// First unchanged record: all the previous ones differ
							validIndexes = new TIntArrayList();
							// So we add all the previous records.
							for (int j = 0; j < idx; j++) {
								validIndexes.add(j);
							}
						}
					} else {
						if (validIndexes != null) {
							validIndexes.add(idx);
						}
					}
					idx++;
				}

				IRecordBlock<IRecordReader> filteredOldValuesRecordBuffer;
				IRecordBlock<IRecordReader> filteredRecordsBuffer;

				assert oldValues instanceof IColumnarTable && newValues instanceof IColumnarTable : "We really expect to have columnar tables here, otherwise pivot is going to be slow. Was "+oldValues+" and "+newValues;

				// A non-null but empty validIndexes means every pair was equal; the filtered
				// blocks are then empty and the size check before publishing skips the listeners.
				if (validIndexes != null) {
					filteredOldValuesRecordBuffer = FilteredRecordBlock.create(oldValues, validIndexes);
					filteredRecordsBuffer = FilteredRecordBlock.create(newValues, validIndexes);
				} else {
					filteredOldValuesRecordBuffer = oldValues;
					filteredRecordsBuffer = newValues;
				}

				// Left is the new values and right the old values; the caller passes right before
				// left to recordsUpdated.
				return new Pair<IRecordBlock<IRecordReader>, IRecordBlock<IRecordReader>>(filteredRecordsBuffer, filteredOldValuesRecordBuffer);
			}

		};
	}
}
