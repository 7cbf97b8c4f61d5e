/*
 * Reads a sequence of row ids in batches, flattens each batch into a RecordBlock through an
 * IRecordFlattener, and hands out the flattened records one at a time. BatchRecordIterator pulls
 * up to batchSize ids into rowBatch, flattens them into blockFull and walks currentPosition
 * through them, flushing a new batch only once the current one is used up. The cursor's next
 * copies the record and its row id from that iterator. transfer first takes the ids left in the
 * current batch, tops them up from the row iterator, and flattens them straight into the caller's
 * block, so both ways of reading share the same row iterator and batch position.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.store.record.impl.RecordBlock;

public class RowListFlattenerCursor extends ACursor {

	protected final BatchRecordIterator batchIterator;
	protected final IRecordFormat format;
	protected int currentRow;
	protected IRecordReader currentRecord;

	public RowListFlattenerCursor(IRowsIterator rowsIterator, IRecordFormat format, IRecordFlattener flattener) {
		this.format = format;

		// The batch size is at most 16; for a RecordSetRowsIterator, size(16) stops counting at 16
		// rather than scanning every row, so a set of 5 rows gives a batch of 5.
		int batchSize = rowsIterator instanceof RecordSetRowsIterator
				? ((RecordSetRowsIterator) rowsIterator).size(16)
				: Math.min(16, rowsIterator.size());

		this.batchIterator = new BatchRecordIterator(flattener, format, rowsIterator, batchSize);

		rewind();
	}

	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
		BatchRecordIterator batchIter = this.batchIterator;
		IRowsIterator rowsList = this.batchIterator.rows;

		// read the batched rows available
		int numRowsToPrefetch = batchIter.transferBatchedRows(rowsBuffer, maxRows);

		// verify if there are more rows before the batch size.
		while (rowsList.hasNextRow() && numRowsToPrefetch < maxRows) {
			// rowsBuffer must have room for maxRows entries, since it is filled up to that count.
			rowsBuffer[numRowsToPrefetch++] = rowsList.nextRow();
		}

		// put the records into the output
		this.batchIterator.conditionflattener.flatten(rowsBuffer, numRowsToPrefetch, recordsBuffer);

		return numRowsToPrefetch;
	}

	@Override
	public IRecordReader getRecord() {
		ensureNext();
		return this.currentRecord;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public boolean hasNext() {
		return this.batchIterator.hasNext();
	}

	@Override
	public void rewind() {
		// -1 marks that next has not been called since the rewind, which ensureNext rejects.
		this.currentRow = -1;
		this.batchIterator.rewind();
	}

	@Override
	public int getCurrentRow() {
		ensureNext();
		return this.currentRow;
	}

	protected void ensureNext() {
		if (this.currentRow == -1) {
			throw new IllegalStateException("next should have been called");
		}
	}

	@Override
	public String getName(int fieldIndex) {
		return this.format.getFieldName(fieldIndex);
	}

	@Override
	public boolean next() {
		if (hasNext()) {
			// The iterator flushes and flattens a new batch itself whenever the current one is
			// exhausted.
			this.currentRecord = this.batchIterator.next();
			this.currentRow = this.batchIterator.getCurrentRow();
			return true;
		}
		return false;
	}

	public static class BatchRecordIterator extends ABatchRecordIterator {

		public BatchRecordIterator(IRecordFlattener flattener, IRecordFormat rf, IRowsIterator rows, int batch) {
			super(flattener, rf, rows, batch);
		}

		@Override
		public IRecordReader next() {
			// Right after a rewind, currentPosition is Integer.MAX_VALUE, so this is false and the
			// first call loads a batch.
			if (!hasNextInBatch()) {
				flushNextBatch();
			}
			return nextFromBatch();
		}

		protected IRecordReader nextFromBatch() {
			++this.currentPosition;
			final IRecordReader r = this.blockFull.getRecord(this.currentPosition);
			return r;
		}

		public boolean hasNext() {
			return hasNextInBatch() || this.rows.hasNextRow();
		}

		protected boolean hasNextInBatch() {
			// With a batch of 16, position 15 is the last record; after a rewind, currentBatchSize
			// is -1 and this is false.
			return this.currentPosition < this.currentBatchSize - 1;
		}

		@Override
		protected void flattenCondition() {
			this.conditionflattener.flatten(this.rowBatch, this.currentBatchSize, this.blockFull);
		}

		@Override
		protected boolean flattenRead() {
			// Reports whether the batch just flushed holds any row.
			return this.currentBatchSize > 0;
		}

		public int transferBatchedRows(final int[] rowBuffer, final int maxRows) {
			int count = 0;
			// Advances currentPosition for each row taken, so next will not return these rows
			// again.
			while (count < maxRows && hasNextInBatch()) {
				++this.currentPosition;
				rowBuffer[count++] = getCurrentRow();
			}
			return count;
		}
	}

	public static abstract class ABatchRecordIterator {
		protected final IRecordFlattener conditionflattener;
		protected final IRowsIterator rows;
		protected final int batchSize;
		protected final int[] rowBatch;
		protected final RecordBlock blockFull;
		protected int currentBatchSize;
		protected int currentPosition;

		public ABatchRecordIterator(
				IRecordFlattener flattener,
				IRecordFormat rf,
				IRowsIterator rows,
				int batch) {
			this.batchSize = batch;
			this.rowBatch = new int[batch];
			this.blockFull = new RecordBlock(rf);
			this.rows = rows;
			this.conditionflattener = flattener;
			rewind();
		}

		public void rewind() {
			this.rows.rewind();
			this.currentBatchSize = -1;
			// Integer.MAX_VALUE keeps hasNextInBatch false until the first flush.
			this.currentPosition = Integer.MAX_VALUE;
		}

		public IWritableRecord swapCurrentRecord(IWritableRecord record) {
			return this.blockFull.swap(this.currentPosition, record);
		}

		protected boolean flushNextBatch() {
			int count;
			for (count = 0; count < this.batchSize && this.rows.hasNextRow(); count++) {
				this.rowBatch[count] = this.rows.nextRow();
			}
			this.currentBatchSize = count;
			flattenCondition();
			// Set to -1 so that the pre-increment in nextFromBatch reads index 0 first.
			this.currentPosition = -1;
			return flattenRead();
		}

		public abstract IRecordReader next();

		protected abstract void flattenCondition();

		protected abstract boolean flattenRead();

		public int getCurrentRow() {
			// Valid only after next or transferBatchedRows has moved currentPosition into the
			// current batch.
			return this.rowBatch[this.currentPosition];
		}
	}
}
