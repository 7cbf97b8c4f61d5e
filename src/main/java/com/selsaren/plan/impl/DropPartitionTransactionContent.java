package com.selsaren.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveTask;
import com.selsaren.multiversion.squash.ISquashableStorePartitionVersion;
import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.syvirel.fwk.IPair;

import java.util.Collection;
import java.util.List;

/**
 * Implementation of {@link APartitionTransactionContent} for a dropped partition: the flattened records of the dropped partition are
 * published to the {@link ICompositeSelectionListener}s as dropped.
 * 
 * 
 */
public class DropPartitionTransactionContent extends APartitionTransactionContent {

	/**
	 * Associated partition ({@link IPair#getRight()}) and drop condition ({@link IPair#getLeft()}) respectively.
	 */
	protected final IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition;

	/** Flattener for flattening records that will be dropped */
	protected final RecordFlattener droppedRecordsFlattener;

	/**
	 * Constructor.
	 * 
	 * @param partitionId id of the partition this is linked to
	 * @param selectionId selection id this transaction content has been triggered by.
	 * @param format record format of added items in this transaction content
	 * @param flatteningInstructions flattening instructions for retrieving a selection value from the underlying transaction record
	 * @param droppedPartition associated partition ({@link IPair#getRight()}) and drop condition ({@link IPair#getLeft()}) respectively
	 */
	public DropPartitionTransactionContent(int partitionId, int selectionId, IRecordFormat format, int[] flatteningInstructions, IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {
		// Publication uses the mixed workload pool of the dropped partition itself.
		super(partitionId, selectionId, format, droppedPartition.getRight().getMixedWorkloadPool());
		this.droppedPartition = droppedPartition;

		// Build the flattener for records of the partition that are dropped now
		final ISquashableStorePartitionVersion droppedPartitionView = droppedPartition.getRight().getMostRecentVersion();
		this.droppedRecordsFlattener = new RecordFlattener(droppedPartitionView, flatteningInstructions, format);
	}

	/** {@inheritDoc} */
	@Override
	public IPartitionTransactionContentReader createReader() {
		return new DropPartitionTransactionContentReader(partitionId, selectionId, format, partitionPool, droppedRecordsFlattener, droppedPartition);
	}

	/** {@inheritDoc} */
	@Override
	protected CancellableRecursiveTask<Void> createPublishTask(final Collection<ICompositeSelectionListener> listeners) {
		return new CancellableRecursiveTask<Void>() {

			private static final long serialVersionUID = 1L;

			/** {@inheritDoc} */
			@Override
			protected Void compute() {

				// Create the objects needed for accessing data
				final IPartitionTransactionContentReader reader = createReader();

				// Publish the dropped records
				final IDroppedRecordStream droppedContentStream = reader.getDroppedContentStream();
				// One buffer is reused across transfers and replaced when it becomes immutable.
				IWritableRecordBlock<IRecordReader> recordsBuffer = reader.createRecordBlock();
				// A null stream means no dropped rows matched, so no listener is notified.
				if (droppedContentStream != null) {
					final List<int[]> dropConditionFields = droppedContentStream.getDropConditionFields();
					// Each filled batch goes to every listener before the buffer is cleared or
					// replaced.
					while (droppedContentStream.transfer(recordsBuffer) > 0) {
						for (ICompositeSelectionListener listener : listeners) {
							listener.partitionDropped(getSelectionId(), getPartitionId(), dropConditionFields, recordsBuffer);
						}
						recordsBuffer = reuseOrCreateRecordBuffer(reader, recordsBuffer);
					}
				}

				// Nothing to return
				return null;
			}
		};

	}

}
