/*
 * Iterates the valid row ids of a record set view, skipping invalid rows through getNextValidRow
 * and getPreviousValidRow, which return -1 when no row is left. nextRowId always holds the row to
 * hand out next, computed one step ahead, so hasNextRow only compares it with -1. size counts the
 * rows once and caches the count in numRows.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.IRowsIterator;

import gnu.trove.iterator.TIntIterator;

public class RecordSetRowsIterator implements IRowsIterator {

	protected final IRecordSetView records;
	protected int numRows = -1;
	protected int nextRowId;

	public RecordSetRowsIterator(IRecordSetView records) {
		this.records = records;
		// Primes nextRowId with the first valid row, so the iterator can be used straight after
		// construction.
		rewind();
	}

	@Deprecated
	protected int computeNumRows(IRecordSetView records) {
		int numExistingRows = 0;
		for (int i = records.getNextValidRow(0); i != -1; i = records.getNextValidRow(i + 1)) {
			numExistingRows++;
		}
		return numExistingRows;
	}

	protected int computeNextRow(int row) {
		return this.records.getNextValidRow(row + 1);
	}

	protected int computePreviousRow(int row) {
		return this.records.getPreviousValidRow(row - 1);
	}

	@Override
	public boolean hasNextRow() {
		return this.nextRowId != -1;
	}

	@Override
	public int nextRow() {
		int rowId = this.nextRowId;
		// Looks up the following valid row before returning, keeping the one-step-ahead invariant.
		this.nextRowId = computeNextRow(rowId);
		return rowId;
	}

	@Override
	public void rewind() {
		this.nextRowId = computeNextRow(-1);
	}

	@Override
	public int size() {
		// -1 means the rows have not been counted yet.
		if (this.numRows == -1) {
			this.numRows = size(Integer.MAX_VALUE);
		}
		return this.numRows;
	}

	public int size(int limit) {
		// A limit of zero or less means no limit.
		final int finalLimit = limit <= 0 ? Integer.MAX_VALUE : limit;
		if (this.numRows != -1) {
			// A cached count is capped by the limit: 40 rows with a limit of 16 gives 16.
			return Math.min(finalLimit, this.numRows);
		} else {
			int numExistingRows = 0;
			// Stops counting at the limit, so the partial count is returned but never cached.
			for (int i = this.records.getNextValidRow(0); i != -1 && numExistingRows < finalLimit; i = this.records.getNextValidRow(i + 1)) {
				numExistingRows++;
			}
			return numExistingRows;
		}
	}

	@Override
	public TIntIterator getReverseIterator() {
		return new TIntIterator() {

			// Starts from the last valid row at or before size() - 1.
			int prevRow = computePreviousRow(RecordSetRowsIterator.this.records.size());
			boolean prevValid = prevRow != -1;

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean hasNext() {
				if (this.prevValid) {
					return true;
				}
				this.prevRow = computePreviousRow(this.prevRow);
				this.prevValid = this.prevRow != -1;
				return this.prevValid;
			}

			@Override
			public int next() {
				final int next = this.prevRow;
				// Clearing prevValid makes hasNext step back to the previous valid row, so the
				// iterator stays one row ahead of what it returns.
				this.prevValid = false;
				hasNext();
				return next;
			}
		};
	}
}
