package com.selsaren.plan.impl;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;

import java.util.NoSuchElementException;

/**
 * {@link IRecordStream} based on a fixed set of valid row indices. The method {@link #doTransfer(IWritableRecordBlock)}
 * goes through the set of valid indices in order to transfer records incrementally
 *
 */
public class IncrementalRecordsStream extends ARecordsStream {

	/** Block of records that can be used incrementally */
	protected RowsBlockCursor validRows;

	/**
	 * Constructor
	 *
	 * @param recordFlattener
	 *            {@link IRecordFlattener} associated to the records for which the stream transfers records
	 * @param validRows
	 *            Ordered {@link TIntCollection} of valid (to be streamed) rows
	 */
	public IncrementalRecordsStream(IRecordFlattener recordFlattener, TIntCollection validRows) {
		super(recordFlattener);
		// The cursor takes its iterator once here, so the stream can be read only a single time.
		this.validRows = new RowsBlockCursor(validRows);
	}

	@Override
	public boolean hasSomethingToRead() {
		// We still have data to read
		return validRows.remaining();
	}

	@Override
	protected synchronized int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		// compute the desired number of element to transfer
		final int numberOfRowsToTransfer = Math.min(validRows.remainingSize(), recordsBuffer.getCapacity());
		// get the desired element
		final TIntList rowsToTransfer = validRows.sub(numberOfRowsToTransfer);

		// flatten to the buffer
		recordFlattener.flatten(rowsToTransfer.toArray(), numberOfRowsToTransfer, recordsBuffer);

		// result is the number of processed rows
		return numberOfRowsToTransfer;
	}

	/**
	 * Incremental cursor keeping track of which set of rows has been populated
	 * Hidden behind a class as it does the maintenance of the currentPosition
	 *
	 */
	public static class RowsBlockCursor {

		/** Underlying list */
		protected final TIntCollection underlyingList;

		/** Underlying iterator */
		protected final TIntIterator underlyingIterator;

		/** Current position in the list */
		protected int currentPosition = 0;

		/**
		 * Constructor
		 * @param underlying the rows to go through
		 */
		public RowsBlockCursor(final TIntCollection underlying) {
			this.underlyingList = underlying;
			this.underlyingIterator = underlying.iterator();
		}

		/**
		 * Returns the next size elements
		 * @param size number of elements to read
		 * @throws NoSuchElementException if fewer than size elements remain
		 * @return the next size elements
		 */
		public synchronized TIntList sub(int size) throws NoSuchElementException {
			// A new list each call, so the returned rows are never changed by later reads.
			final TIntList res = new QIntArrayList();
			for (int i = 0; i < size; i++) {
				// The position is advanced together with the iterator, so remainingSize stays
				// equal to size minus the rows already read.
				this.currentPosition++;
				res.add(this.underlyingIterator.next());
			}
			return res;
		}

		/**
		 *
		 * @return whether it remains elements to be processed
		 */
		public boolean remaining() {
			return this.underlyingIterator.hasNext();
		}

		/**
		 * Returns the number of remaining element
		 * @return the number of elements not read yet
		 */
		public int remainingSize() {
			// Relies on size() matching the number of elements iterated; TwoCollectionsWrapper
			// keeps this by summing both sizes.
			return this.underlyingList.size() - this.currentPosition;
		}

	}

}
