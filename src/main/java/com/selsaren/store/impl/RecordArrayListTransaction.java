/*
 * Gives a transaction over a RecordArrayList its view of the rows. Scans read every row appended
 * to the shared list and skip rows set in either the list's logical deletions or this
 * transaction's own deletion bitmap. getCurrentDeletions builds that combined mask, and each scan
 * that loops calls it once before starting. Every scan path ends with procedure.complete(),
 * including when the procedure stops early by returning false. revertToVersion turns a target
 * version into add and delete calls on the store partition transaction, and the in-place writable
 * set refuses any row access.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.TIntList;

/**
 * Copy on write transaction for RecordList
 *
 *
 */
public class RecordArrayListTransaction extends ARecordSetTransaction<RecordArrayListVersion, RecordArrayList> {

	/**
	 * Constructor
	 *
	 * @param base
	 * @param currentVersion
	 */
	public RecordArrayListTransaction(RecordArrayList base, RecordArrayListVersion currentVersion) {
		super(base, currentVersion);
	}

	/**
	 * Return the current deletions, that is the squashed deletions and the deletions of this transaction.
	 *
	 * @return
	 */
	protected ChunkedBitmap getCurrentDeletions() {
		// The list's bitmap holds deletions already applied to it by commit, while this.deletions
		// holds only this transaction's deletions; either may be null, and the result is null when
		// both are.
		final ChunkedBitmap pastDeletions = records.getDeletions();
		final ChunkedBitmap deletions = this.deletions;

		final ChunkedBitmap currentDeletions;
		if(pastDeletions == null) {
			currentDeletions = deletions;
		} else if (deletions == null) {
			currentDeletions = pastDeletions;
		} else {
			// When both exist, a fresh bitmap receives both through or(), so neither the list's
			// bitmap nor the transaction's is changed. Example: past {2} and own {5} give a new
			// mask {2, 5}, with both inputs left as they were.
			currentDeletions = new ChunkedBitmap(1);
			currentDeletions.or(pastDeletions);
			currentDeletions.or(deletions);
		}
		return currentDeletions;
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		final IRecordSetBase records = this.records;
		final ChunkedBitmap currentDeletions = getCurrentDeletions();

		// size() is the list's write position, so it counts every row appended to the shared list.
		final int nbrRows = records.size();

		// Loop on the rows, skip deleted ones, break if break requested
		for(int row = 0; row < nbrRows; row++) {
			if(currentDeletions != null && currentDeletions.get(row)) {
				continue;
			}
			// A false return from process stops the loop, and complete() below still runs.
			if(!procedure.process(row, records.read(row))) {
				break;
			}
		}
		procedure.complete();
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int nullCheckField, TIntList filteredRows) {
		// With an empty list the procedure is completed at once, without building the deletion
		// mask.
		if (records.size() == 0) {
			procedure.complete();
		} else {
			
			if(filteredRows == null) {
				// The unfiltered scan with a null check calls complete() itself, so it is not
				// called again on this path.
				scan(procedure, nullCheckField);
			} else {
				final int nbrRows = filteredRows.size();
				final ChunkedBitmap currentDeletions = getCurrentDeletions();

				// Loop on the rows, break if break requested
				for(int r = 0; r < nbrRows; r++) {
					// Rows are taken in the filter's order, with no deduplication, and each is
					// checked against the deletion mask before its record is read.
					final int row = filteredRows.get(r);
					if(currentDeletions != null && currentDeletions.get(row)) {
						continue;
					}
					
					final IRecordReader record = records.read(row);
					// A row whose checked field reads null is skipped but does not end the loop;
					// only process returning false does.
					if(record.read(nullCheckField) != null) {
						if (!procedure.process(row, record)) {
							break;
						}
					}
				}
				procedure.complete();
			}
		}
	}

	@Override
	public void scan(IRecordProcedure procedure, TIntList filteredRows) {
		if(records.size() == 0) {
			procedure.complete();
		} else {
			if(filteredRows == null) {
				scan(procedure);
			} else {
				final ChunkedBitmap currentDeletions = getCurrentDeletions();
				final int nbrRows = filteredRows.size();

				// With no mask, the per-row deletion test is left out of the loop entirely.
				if (currentDeletions == null){
					// there is no deletion, don't check them
					// Loop on the rows, break if break requested
					for(int r = 0; r < nbrRows; r++) {
						final int row = filteredRows.get(r);
						if (!procedure.process(row, records.read(row))) {
							break;
						}
					}
				}else{				
					for(int r = 0; r < nbrRows; r++) {
						final int row = filteredRows.get(r);
						// Short-circuit evaluation makes a deleted row fail the condition before
						// process runs, so it is skipped without ending the loop; only a live row
						// whose process returns false breaks.
						if(!currentDeletions.get(row) && !procedure.process(row, records.read(row))) {
							break;
						}
					}
				}
				procedure.complete();
			}
		}
	}

	/**
	 * Used in scanNonNull to check if this row position is null or not
	 * 
	 * @param procedure
	 * @param nullCheckField
	 */
	protected void scan(IRecordProcedure procedure, int nullCheckField) {
		final IRecordSetBase records = this.records;
		final ChunkedBitmap currentDeletions = getCurrentDeletions();

		final int nbrRows = records.size();

		// Loop on the rows, break if break requested
		for(int row = 0; row < nbrRows; row++) {
			if(currentDeletions != null && currentDeletions.get(row)) {
				continue;
			}

			// Same walk as scan(procedure), but a row is also required to have a non-null value in
			// nullCheckField.
			final IRecordReader record = records.read(row);
			if(record.read(nullCheckField) != null) {
				if (!procedure.process(row, record)) {
					break;
				}
			}
		}
		procedure.complete();
	}

	@Override
	public void revertToVersion(IRecordSetVersion targetVersion, final IStorePartitionTransaction t) {
		// A target built on another list cannot be reached by flipping rows, so every record of
		// the current version is removed and all of the target's records are added.
		if(targetVersion != null && targetVersion.getBase() != records) {
			removeAll(currentVersion, t);
			addAll(targetVersion, t);
		} else {
			ChunkedBitmap deletedRowAfterTargetVersion = null;

			final int targetVersionSize;
			// A null target stands for an empty state of size 0, so every row still alive is
			// deleted in the loop below.
			if(targetVersion != null ) {
				targetVersionSize = targetVersion.size();
			} else {
				targetVersionSize = 0;
			}

			// Compute the deleted rows which were deleted in the next versions
			if(targetVersion != null) {
				// Each transition's delta holds the rows deleted on that step, so OR-ing the
				// deltas from the target onward gives every row deleted since the target.
				// mergeDeltas clones the first delta, so the stored deltas stay unchanged.
				RecordArrayListVersion currentTransversalVersion = (RecordArrayListVersion) targetVersion;

				// Add deleted rows from all versions between the target version and the current version
				for(RecordArrayListVersion.RecordArrayListTransition currentTransition = currentTransversalVersion.getTransition(); currentTransition != null; currentTransition = currentTransition.getVersion().getTransition()) {
					deletedRowAfterTargetVersion = RecordArrayListVersion.mergeDeltas(deletedRowAfterTargetVersion, currentTransition.getDelta());
				}
			} else {
				// With no target, the current deletions only mark the rows that are already gone
				// and need no delete.
				deletedRowAfterTargetVersion = getCurrentDeletions();
			}

			final IRecordSetBase records = this.records;

			// Compute the delta for the current transaction
			for(int row = records.size() - 1; row >= 0; row--) {
				// Rows are walked from last to first. Example: with target size 3, list size 5 and
				// only row 1 deleted after the target, rows 4 and 3 are deleted, row 1 is
				// re-added, and rows 2 and 0 are left alone.
				if(row < targetVersionSize && deletedRowAfterTargetVersion != null && deletedRowAfterTargetVersion.get(row)) {
					// The row was a deletion after the version, add it now
					t.addRecord(records.read(row), t.getImpact());
				}else if(row >= targetVersionSize && (deletedRowAfterTargetVersion == null || !deletedRowAfterTargetVersion.get(row))) {
					// The row was not a deletion after the version, delete it now
					t.deleteRecord(row, records.read(row), t.getImpact());
				}
			}
		}
	}

	@Override
	public IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet() {
		// The returned set reports in-place writes as unsupported. Every read, write, add and
		// clone method throws IllegalStateException; only setRow, the support check and
		// getMemoryStatistic return normally.
		return new IInPlaceWritableRecordSet() {

			@Override
			public IRecordFormat getFormat() {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void transfer(Object[] tuple) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void transfer(IRecordAcceptor acceptor) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public int readHashCode(int fieldIndex) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public Object read(String fieldName) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public boolean isNull(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public Object read(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public boolean readBoolean(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public int readInt(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public long readLong(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public double readDouble(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public float readFloat(int position) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public IRecord clone() {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void write(int position, Object value) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void writeBoolean(int position, boolean value) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void writeInt(int position, int value) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void writeLong(int position, long value) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void writeDouble(int position, double value) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void writeFloat(int position, float value) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void addLong(int position, long addedValue) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void addInt(int position, int addedValue) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void addDouble(int position, double addedValue) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void addFloat(int position, float addedValue) {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public void setRow(int row) {
			}

			@Override
			public boolean isInPlaceWriteCurrentRowSupported() {
				return false;
			}

			@Override
			public IRecordReader cloneInPlace() {
				throw new IllegalStateException("Should not be called.");
			}

			@Override
			public IMemoryStatistic getMemoryStatistic() {
				return null;
			}
		};
	}
}
