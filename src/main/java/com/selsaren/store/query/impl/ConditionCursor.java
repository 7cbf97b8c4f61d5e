/*
 * Walks rows in batches and flattens each batch into full-format records. It evaluates the
 * compiled condition on each record and yields only the matches, read through a view that maps
 * read-format fields to full-format fields. hasNext prefetches one matching row through
 * batchIterator and stores its number in nextRow. next then takes the prefetched record and moves
 * currentRow to that row. rewind sets both row markers to -1, and calling getRecord or
 * getCurrentRow before a successful next throws.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.store.record.impl.RecordReaderMapper;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.record.impl.WritableRecordBlockAcceptor;

public class ConditionCursor extends ACursor {

	
	protected final ConditionBatchRecordIterator batchIterator;
	protected final IRecordFormat readFormat;
	protected final IRecordFormat fullFormat;
	protected final ICompiledConditionInstance condition;
	
	protected final RecordReaderMapper currentRecord;

	// the row of the current row
	protected int currentRow;
	// the row of the row that will be next
	protected int nextRow;
	
	protected IWritableRecord nextFulLRecord;
	
	public ConditionCursor(
			IRowsIterator rows,
			IRecordFormat readFormat,
			IRecordFormat fullFormat,
			int[] fieldMapping,
			ICompiledConditionInstance condition,
			IRecordFlattener conditionFlattener,
			IRecordFlattener readFlattener) {
		
		
		// The batch holds at most 16 rows: for example, 5 rows give a batch of 5 and 100 rows give
		// 16. A RecordSetRowsIterator is asked through size(16) instead.
		int batchSize;
		if(rows instanceof RecordSetRowsIterator) {
			
			batchSize = ((RecordSetRowsIterator)rows).size(16);
			
		} else {
			batchSize = Math.min(16, rows.size());
		}
		
		this.batchIterator = new ConditionBatchRecordIterator(
				condition, conditionFlattener, readFlattener, fullFormat, rows, batchSize);
		this.fullFormat = fullFormat;
		this.readFormat = readFormat;
		
		this.condition = condition;
		this.currentRecord = new RecordReaderMapper(readFormat, fieldMapping);
		// Spare full-format record passed to swapCurrentRecord on each next; the record returned
		// becomes the one currentRecord reads.
		this.nextFulLRecord = fullFormat.newRecord();
		
		this.rewind();
	}
	
	@Override
	public void rewind() {
		this.nextRow = -1;
		this.currentRow = -1;
		batchIterator.rewind();
	}
	
	/**
	 * Fills blockFull with the condition flattener, then flattenRead evaluates the condition and
	 * runs the read flattener only when some row matched. Rejected rows stay in the batch but are
	 * marked so that next skips them.
	 */
	protected static class ConditionBatchRecordIterator extends RowListFlattenerCursor.ABatchRecordIterator {
	
		protected final IRecordFlattener readFlattener;
		protected final ICompiledConditionInstance condition;
		protected int[][] currentRowStack;
		
		public ConditionBatchRecordIterator(
				ICompiledConditionInstance condition,
				IRecordFlattener conditionFlattener,
				IRecordFlattener readFlattener,
				IRecordFormat fullFormat,
				IRowsIterator rows,
				int batchSize) {
			super(conditionFlattener, fullFormat, rows, batchSize);
			this.readFlattener = readFlattener;
			this.condition = condition;
		}
	
		
		// rows rejected by the condition are marked with Integer.MAX_VALUE and skipped
		@Override
		public IRecordReader next() {
			
			do {
				
				// Loads further batches while the position is at the last record of the current
				// batch. A batch with no match returns false, so loading continues while rows
				// remain. The method returns null only when a load fails and no row is left.
				while(currentPosition >= currentBatchSize - 1) {
					boolean progress = this.flushNextBatch();
					if(!progress) {
						if(rows.hasNextRow() == false) {
							return null;
						}
					}
				}
			
				// The position advances again whenever it lands on a row marked as rejected.
				currentPosition ++;
			} while(this.getCurrentRow() == Integer.MAX_VALUE);
			
			return blockFull.getRecord(currentPosition);
		}
		
		
		@Override
		protected void flattenCondition() {
			// The row stack is passed in and reassigned from the result, so the flattener may
			// reuse or replace the array across batches.
			currentRowStack = conditionflattener.flatten(rowBatch, currentBatchSize, blockFull, currentRowStack);
		}

		@Override
		protected boolean flattenRead() {
			
			int idx = 0;
			int matched = 0;
			// Example: in a batch of rows [r0, r1, r2, r3] where r1 and r3 fail, rowBatch becomes
			// [r0, MAX, r2, MAX] and matched is 2.
			for(; idx < currentBatchSize; idx++) {

				IRecordReader toEval = blockFull.getRecord(idx);
				
				if(condition.evaluate(toEval)) {
					matched ++;
				} else {
					rowBatch[idx] = Integer.MAX_VALUE;	
				}
			}
			
			if(matched > 0) {
				
				// At this point idx equals currentBatchSize, so the whole batch, markers included,
				// is passed to the read flattener.
				readFlattener.flatten(rowBatch, idx, blockFull, currentRowStack);
				
				return true;
			}
			return false;
		}
	}
	
	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int rowsBuffer[], int maxRows) {
		assert this.readFormat.equals(recordsBuffer.getRecordFormat());
		int transfered = 0;
		final IRecordAcceptor acceptor = new WritableRecordBlockAcceptor(recordsBuffer, 0); 
		recordsBuffer.ensureCapacity(maxRows);
		while(transfered < maxRows && this.next()) {
			int row = this.getCurrentRow();
			assert row != -1;
			Records.transfer(this.getRecord(), acceptor);
			rowsBuffer[transfered] = row;
			transfered++;
		}
		return transfered;
	}
	
	@Override
	public boolean hasNext() {
		// A differing nextRow means a prefetched row has not been consumed yet. Repeated hasNext
		// calls therefore do not skip rows; right after rewind both markers are -1, so a fetch
		// happens.
		return currentRow != nextRow || doHasNext();
	}
	
	protected boolean doHasNext() {
	
		ConditionBatchRecordIterator iter = batchIterator;
		if(null != iter.next()) {
			nextRow = iter.getCurrentRow();
			return true;
		}
		return false;
	}

	@Override
	public boolean next() {
		if(hasNext()) {
			// The record is swapped before currentRow is updated, so the record read and the row
			// number returned always refer to the same row.
			nextFulLRecord = batchIterator.swapCurrentRecord(nextFulLRecord);
			currentRecord.setUnderlying(nextFulLRecord);
			currentRow = nextRow;
			return true;
		}	
		return false;		
	}

	@Override
	public IRecordReader getRecord() {
		ensureNext();
		return currentRecord;
	}

	@Override
	public int getCurrentRow() {
		ensureNext();
		return currentRow;
	}
	
	protected void ensureNext() {
		if(currentRow == -1) {
			throw new IllegalStateException("next should have been called");
		}
	}

	@Override
	public String getName(int fieldIndex) {		
		return readFormat.getFieldName(fieldIndex);
	}
	
	@Override
	public IRecordFormat getRecordFormat() {
		return readFormat;
	}
	
}
