package com.selsaren.plan.impl;

import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;

/**
 * Implementation of {@link IRecordStream} that streams the records returned by
 * a {@link ICursor}.
 *
 */
public class InitialRecordsStream extends ARecordsStream {

	/** Cursor giving the next rows to be transferred */
	protected final ICursor rowsCursor;

	/** The records on which the transaction is performed */
	protected final IRecordSetView transactionRecords;

	/**
	 * Constructor
	 * 
	 * @param rowsCursor the cursor used to provide the rows to be read and streamed to the reader
	 * @param recordFlattener the {@link IRecordFlattener} used to flatten the table values when streaming the records
	 * @param transactionRecords the {@link IRecordSetView} on which the transaction is performed
	 */
	public InitialRecordsStream(
			ICursor rowsCursor,
			IRecordFlattener recordFlattener,
			IRecordSetView transactionRecords) {
		super(recordFlattener);
		this.rowsCursor = rowsCursor;
		this.transactionRecords = transactionRecords;
	}

	@Override
	public boolean hasSomethingToRead() {
		return rowsCursor.hasNext();
	}

	@Override
	protected synchronized int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		int bufferIdx = 0;
		// At most one buffer's capacity of rows is taken per call; extra rows stay in the cursor
		// for the next call.
		final int rowsBuffer[] = new int[recordsBuffer.getCapacity()];

		// Read the rows given by the cursor into the rows buffer
		ICursor rowsCursor = this.rowsCursor;
		while (rowsCursor.next()) {
			rowsBuffer[bufferIdx++] = rowsCursor.getCurrentRow();

			// If the rows buffer is full, flatten the rows into a records buffer and return it
			if (bufferIdx >= rowsBuffer.length) {
				recordFlattener.flatten(rowsBuffer, bufferIdx, recordsBuffer);
				// The cursor is not advanced past the last row taken, so the next call continues
				// from there.
				return bufferIdx;
			}
		}

		// Nothing is flattened when the cursor is already exhausted; the call returns 0, which
		// ends the publish loop.
		if (bufferIdx > 0) {
			// Partially flatten the partial rows buffer
			recordFlattener.flatten(rowsBuffer, bufferIdx, recordsBuffer);
		}

		return bufferIdx;
	}



}
