package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IRecordStream;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.syvirel.fwk.IPair;

/**
 * Implementation of {@link IPartitionTransactionContentReader} that only transfer the rows that should
 * yield a addition record.
 * This class uses the {@link InitialRecordsStream} for the added records.
 *
 */
public class InitialPartitionTransactionContentReader extends APartitionTransactionContentReader {

	/** Record stream for the rows that are transferred as record added */
	protected final IRecordStream addedRecordsStream;

	/** The default number of rows that are read and transfered at each call */
	protected final int defaultBlockSize;

	/**
	 * Constructor
	 * 
	 * @param recordFlattener used to flatten the table values for the selection published records
	 * @param transactionRecords the {@link IRecordSetView} on which the transaction is performed
	 * @param rowsCursor the cursor used to provide the rows to be read and streamed to the reader 
	 * @param format the {@link IRecordFormat} used to format the streamed records
	 * @param selectionId the identifier of the associated selection
	 * @param partitionId the identifier of the current partition
	 * @param partitionPool used to perform requests on the partition, according to a given concurrency mode
	 */
	public InitialPartitionTransactionContentReader(
			IRecordFlattener recordFlattener,
			IRecordSetView transactionRecords,
			ICursor rowsCursor,
			IRecordFormat format,
			int selectionId,
			int partitionId,
			IMixedWorkloadPool partitionPool) {
		super(partitionId, selectionId, format, partitionPool);
		// Fixed at 4096, unlike the 1024 used by the incremental reader.
		this.defaultBlockSize = 4096;
		this.addedRecordsStream = new InitialRecordsStream(rowsCursor, recordFlattener, transactionRecords);
	}

	@Override
	protected int getDefaultBlockSize() {
		return defaultBlockSize;
	}

	@Override
	public IRecordStream getAddedRecordsStream() {
		return this.addedRecordsStream;
	}

	@Override
	public IRecordStream getDeletedRecordsStream() {
		return null;
	}

	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		return null;
	}

	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return null;
	}

}
