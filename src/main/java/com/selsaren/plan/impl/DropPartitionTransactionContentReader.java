package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IRecordStream;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.syvirel.fwk.IPair;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Implementation of {@link IPartitionTransactionContentReader} for the {@link DropPartitionTransactionContent}.
 * 
 * 
 */
public class DropPartitionTransactionContentReader extends APartitionTransactionContentReader {

	/**
	 * Stream of the flattened records of the dropped partition, or <code>null</code> if there are none.
	 */
	protected final IDroppedRecordStream droppedPartitionContentStream;

	/**
	 * Associated partition ({@link IPair#getRight()}) and drop condition ({@link IPair#getLeft()}) respectively.
	 */
	protected final IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition;

	/** Rows of the dropped partition impacted by the transaction */
	protected final TIntList droppedRows;

	/**
	 * Constructor.
	 * 
	 * @param partitionId id of the partition this is linked to
	 * @param selectionId selection id this transaction content has been triggered by.
	 * @param format record format of added items in this transaction content
	 * @param partitionPool mixed workload pool to use for updating the associated selection listeners
	 * @param droppedRecordsFlattener flattener to use for transforming the records of the dropped partition into records matching the selection this transaction impact
	 * @param droppedPartition associated partition ({@link IPair#getRight()}) and drop condition ({@link IPair#getLeft()}) respectively
	 */
	public DropPartitionTransactionContentReader(int partitionId, int selectionId, IRecordFormat format, IMixedWorkloadPool partitionPool, RecordFlattener droppedRecordsFlattener,
			IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {

		// Rows are scanned when the reader is built, so each reader takes its own snapshot.
		super(partitionId, selectionId, format, partitionPool);

		// Create the list of rows in the dropped partition that are impacted by the transaction
		this.droppedRows = scanDroppedPartition(droppedPartition);

		// Create the stream of records we need to read from the dropped partition
		this.droppedPartitionContentStream = droppedRows.isEmpty() ? null : new IncrementalDroppedRecordsStream(droppedRecordsFlattener, droppedRows, droppedPartition.getLeft());

		this.droppedPartition = droppedPartition;
	}

	/**
	 * Returns the list of rows of the given dropped partition that are impacted by the changes in this transaction content.
	 * 
	 * @param droppedPartition pair containing the partition that will be dropped and the drop condition
	 * @return the list of rows of the given dropped partition that are impacted by the changes in this transaction content
	 */
	protected TIntList scanDroppedPartition(IPair<List<int[]>, IMultiVersionStorePartition> droppedPartition) {
		return IncrementalPartitionTransactionContentReader._scanDroppedPartition(droppedPartition);
	}

	/** {@inheritDoc} */
	@Override
	public IRecordStream getAddedRecordsStream() {
		// There is no added records in a transaction content reader for a dropped partition: return null.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public IRecordStream getDeletedRecordsStream() {
		// There is no deleted records in a transaction content reader for a dropped partition: return null.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		// There is no updated records in a transaction content reader for a dropped partition: return null.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return droppedPartitionContentStream;
	}

	/** {@inheritDoc} */
	@Override
	protected int getDefaultBlockSize() {
		// Default number of records per block read from a dropped partition.
		return 1024;
	}

}
