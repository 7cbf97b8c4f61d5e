/*
 * Runs a transaction on a shared record base. New records are appended straight to the base past
 * initialSize. Deletions go into a bitmap that is created lazily. For rows below initialSize,
 * existence falls back to the version the transaction started from. Commit hands the start size,
 * the epoch and the bitmap to the base. Rollback drops the bitmap and truncates the base back to
 * initialSize.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 *
 * Abstract base implementation for a transaction performed on a {@link IRecordSetVersion}
 *
 * @param <RecordSetVersion> Concrete interface for {@link IRecordSetVersion}
 * @param <RecordSetBase> Concrete interface for corresponding {@link IRecordSetBase}
 *
 */
public abstract class ARecordSetTransaction<RecordSetVersion extends IRecordSetVersion, RecordSetBase extends IRecordSetBase>
		implements IRecordSetTransaction
{
	protected static final int MAX_NEXT_VALID_ROW_RECURSION_DEPTH = 100;
	protected final RecordSetBase records;
	/**
	 * Base size when the transaction began; every row at or above it was appended by this
	 * transaction.
	 */
	protected final int initialSize;
	protected final IRecordSetVersion currentVersion;
	/**
	 * Stays null until the first delete; null means nothing was deleted.
	 */
	protected ChunkedBitmap deletions;
	/**
	 * Identity list of field positions; a format with 3 fields gives {0, 1, 2}.
	 */
	protected final int[] allFields;

	public ARecordSetTransaction(RecordSetBase records, RecordSetVersion currentVersion)
	{
		this.records = records;
		this.initialSize = records.size();
		this.currentVersion = currentVersion;

		IRecordFormat format = records.getRecordFormat();
		allFields = new int[format.getFieldCount()];
		for(int c = 0; c < allFields.length; c++) {
			allFields[c] = c;
		}
	}

	@Override
	public ChunkedBitmap getDeletedRows()
	{
		return deletions;
	}

	@Override
	public int add(IRecordReader record)
	{
		return records.append(record);
	}

	@Override
	public void delete(int row)
	{
		if (deletions == null)
			deletions = new ChunkedBitmap(row + 1);
		deletions.set(row);
	}

	@Override
	public boolean isEmpty() {
		// A delete alone, even of a row appended here, makes the transaction non-empty.
		return deletions == null && initialSize == records.size();
	}

	@Override
	public boolean exists(int row)
	{
		if(row >= records.size()) {
			return false;
		}

		ChunkedBitmap deletions = this.deletions;
		if(deletions != null && deletions.get(row)) {
			return false;
		}

		if(row >= initialSize) {
			// This is a new record, and since it has not been deleted, it still exists.
			return true;
		}

		// A pre-existing row not deleted here exists only if the starting version says so.
		return currentVersion.exists(row);
	}

	@Override
	public int getNextValidRow(int row)
	{
		int recordSize = records.size();
		ChunkedBitmap deletions = this.deletions;
		// Rows below initialSize jump to the version's next valid row; rows above it are taken one
		// by one. Trace with initialSize 5 and size 8: the version returns -1 from row 3, so the
		// scan jumps to 5; if row 5 is deleted, the loop moves on and returns 6.
		for(int nextRow = row; nextRow < recordSize; nextRow++) {
			if (nextRow < initialSize) {
				int currentVRow = currentVersion.getNextValidRow(nextRow);
				// When the version has no more rows, the scan continues into the appended range if
				// one exists. Otherwise it ends with -1.
				if (currentVRow == -1 && initialSize != recordSize) {
					nextRow = initialSize;
				} else {
					if (currentVRow == -1) {
						return -1;
					} else {
						nextRow = currentVRow;
					}
				}
			}
			if (deletions == null || !deletions.get(nextRow)) {
				return nextRow;
			}
		}
		return -1;
	}

	@Deprecated
	protected int getNextValidRow(int row, int recursionLevel) {
		return getNextValidRow(row);
	}

	/**
	 * Linear scan that calls exists row by row; it gives the same answer as getNextValidRow, only
	 * more slowly.
	 */
	protected int slowNextValidRow(int row) {
		final int size = records.size();
		for(int r = row; r < size; r++) {
			if(exists(r)) {
				return r;
			}
		}
		return -1;
	}

	@Override
	public int getPreviousValidRow(int row) {
		throw new UnsupportedOperationException("This is not supported on transactions yet.");
	}

	/**
	 * Checks only the upper bound against size, not deletions. Integer.MAX_VALUE entries are
	 * skipped as nulls. It returns true so that it can sit inside an assert.
	 */
	public boolean checkExist(int[] rows, int numRows) {
		final int size = size();
		for(int i = 0; i < numRows; i++) {
			// rows[i] = Integer.MAX_VALUE is considered as null or no existent value
			if(rows[i] != Integer.MAX_VALUE && rows[i] >= size) {
				throw new IllegalArgumentException("Row " + rows[i] + " (at index " + i + ") does not exist in this transaction " + this);
			}
		}
		return true;
	}

// Reads
	@Override
	public IRecordReader read(int row) {
		return this.exists(row) ? records.read(row) : null;
	}

	@Override
	public IRecordReader readDeleted(int row) {
		// No existence check, so rows deleted in this transaction or earlier can still be read.
		return records.read(row);
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		return this.exists(row) ? records.readDictionarizedFields(row, selectedFields) : null;
	}

	@Override
	public int[] readDictionarizedFieldsDeleted(int row, int[] selectedFields) {
		return records.readDictionarizedFields(row, selectedFields);
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows)
	{
		// Check records read
		this.checkExist(fromRows, numRows);
		// The row range is always checked here, not only under assertions as in the version class.
		records.transfer(fromRows, fromFields, toRecords, toFields, numRows);
	}

	@Override
	public int size() {
		return records.size();
	}

// Maintenance functions
	@Override
	public void prepareCommit(IEpoch epoch) {
		// Nothing to do for this commit
	}

	@Override
	public void commit(IEpoch epoch) {
		// The base receives initialSize so it can tell rows appended here from older ones.
		records.commit(initialSize, epoch, deletions);
	}

	@Override
	public void rollback()
	{
		deletions = null;
		// Appended rows are removed by truncating to the start size; together with dropping
		// deletions, this restores the starting view.
		records.truncate(initialSize);
	}

	@Override
	public IRecordFormat getRecordFormat()
	{
		return records.getRecordFormat();
	}

	/**
	 * Each record the version's scan passes to process is deleted through t with t's current
	 * impact.
	 */
	protected void removeAll(IRecordSetVersion records, final IStorePartitionTransaction t) {
		records.scan(new IRecordProcedure() {

			@Override
			public boolean process(int row, IRecordReader r) {
				t.deleteRecord(r, t.getImpact());
				return true;
			}

			@Override
			public void complete() {
			}
		});
	}

	/**
	 * Each scanned record is added through t with t's current impact.
	 */
	protected void addAll(IRecordSetVersion records, final IStorePartitionTransaction t) {
		records.scan(new IRecordProcedure() {

			@Override
			public boolean process(int row, IRecordReader r) {
				t.addRecord(r, t.getImpact());
				return true;
			}

			@Override
			public void complete() {
			}
		});
	}

	@Override
	public boolean createdInCurrentTransaction(int row) {
		// Rows at or beyond the start size were appended by this transaction.
		return row >= initialSize;
	}

}
