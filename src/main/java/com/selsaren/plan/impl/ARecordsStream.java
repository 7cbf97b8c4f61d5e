package com.selsaren.plan.impl;

import com.selsaren.plan.IRecordStream;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;

/**
 * Abstract generic implementation of an {@link IRecordStream}.
 * 
 * 
 */
public abstract class ARecordsStream implements IRecordStream {

	/** Flattener for flattening records */
	protected final IRecordFlattener recordFlattener;

	/**
	 * Constructor.
	 *
	 * @param recordFlattener flattener for flattening records
	 */
	public ARecordsStream(IRecordFlattener recordFlattener) {
		// Stream that asks subclasses to transfer only when there is data.
		super();
		this.recordFlattener = recordFlattener;
	}

	/**
	 * Returns whether there is something to read in this stream.
	 * 
	 * @return whether there is something to read in this stream
	 */
	public abstract boolean hasSomethingToRead();

	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		int readRecordsNumber = 0;
		// When nothing is left, doTransfer is skipped and 0 is returned, which ends read loops.
		if (hasSomethingToRead()) {
			readRecordsNumber = doTransfer(recordsBuffer);
		}
		return readRecordsNumber;
	}

	/**
	 * Transfers the records in this stream to the given buffer and returns the number of transferred records.
	 * 
	 * @param recordsBuffer the re-usable buffer to use for the transfer
	 * @return the number of transferred records
	 */
	protected abstract int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer);

}
