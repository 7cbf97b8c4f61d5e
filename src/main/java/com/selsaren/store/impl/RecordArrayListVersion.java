/*
 * Represents one version of a RecordArrayList as a size limit on the shared list plus a chain of
 * transitions to newer versions. Each transition carries a bitmap of the rows deleted by the
 * transaction that made the next version. A row is visible when it lies below this version's size
 * and either still exists in the list or is set in the delta of some later transition, so older
 * versions keep seeing rows deleted after them. Scans and row navigation all go through exists.
 * Squashing ORs the deltas of the collapsed versions into one transition and passes the rows that
 * SquashUtil.slice separates out to the list's freeRows.
 */
package com.selsaren.store.impl;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.column.impl.ChunkedColumn;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.IPair;

import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Set;

/**
 * Copy on write version of RecordArrayList
 *
 *
 */
public class RecordArrayListVersion extends ARecordSetVersion<RecordArrayListVersion, RecordArrayList, RecordArrayListTransaction> {

	public RecordArrayListVersion(RecordArrayList base, int size, IEpoch epoch) {
		super(base, size, epoch);
	}


	@Override
	public boolean exists(int row) {
		assert row >= 0 : "row is negative "+row;

		// Rows at or past this version's size were appended later and are never visible here,
		// whatever the list holds.
		if(row >= size) {
			return false;
		}

		// The list reports false for rows that were freed or logically deleted; only then are the
		// newer transitions consulted.
		if(base.exists(row)) {
			return true;
		} else {
			RecordArrayListTransition transition;

			RecordArrayListVersion v = this;
			
			// Walk forward to the newest version. A row set in any later delta was deleted after
			// this version and is still visible to it. Example: row 7, deleted by the transaction
			// that made the next version, sits in that transition's delta, so exists(7) is true
			// here.
			while ( (transition = v.getTransition()) != null ){
				final ChunkedBitmap preserved = transition.getDelta();

				if(preserved != null && preserved.get(row)) {
					return true;
				}

				v = transition.getVersion();
			}
		}
		return false;
	}


	@Override
	public int getNextValidRow(int row) {
		final int size = this.size;
		// Linear search upward, returning -1 when no row from row to size - 1 is visible. Each
		// exists call may walk the whole transition chain, so cost grows with rows times chain
		// length.
		for (int r = row; r < size; r++) {
			if (exists(r)) {
				return r;
			}
		}

		return -1;
	}

	@Override
	public int getPreviousValidRow(int row) {
		// A start at or beyond size is accepted, because exists is false there and the search
		// moves down into range.
		for (int r = row; r >= 0; r--) {
			if (exists(r)) {
				return r;
			}
		}
		
		return -1;
	}
	

	@Override
	public void scan(IRecordProcedure procedure, TIntList filteredRows) {
		this.scan(procedure, filteredRows, -1/*we do not check for null*/);
	}
	
	@Override
	public void scanNonNull(IRecordProcedure procedure, int selectedField, TIntList filteredRows) {
		this.scan(procedure, filteredRows, selectedField/*we will check for null*/);
	}
	
	@Override
	public void scan(final IRecordProcedure procedure) {
		this.scan(procedure, null, -1/*we do not check for null*/);
	}

	@SuppressWarnings("unchecked")
	protected void scan(final IRecordProcedure procedure, final TIntList filteredRows, final int fieldToCheckForNullity) {
		final int size = this.size;
		final ChunkedColumn<IRecordReader> records = base.records;
		if(filteredRows == null) {
			for (int r = 0; r < size; r++) {
				if (exists(r)) {
					final IRecordReader record = records.read(r);
					if((fieldToCheckForNullity < 0 || !record.isNull(fieldToCheckForNullity)) && !procedure.process(r, record)) {
						break;
					}
				}
			}
		} else {
			// Filtered rows are visited in list order. Returning true moves on, and a false from
			// process is passed to forEach, which stops the iteration.
			filteredRows.forEach(new TIntProcedure() {
				@Override
				public boolean execute(int r) {
					if (!exists(r)) {
						return true;
					}
					final IRecordReader record = records.read(r);
					
					if (fieldToCheckForNullity >= 0 && record.isNull(fieldToCheckForNullity)){
						/* this field is null, we do not process the row */
						return true;
					}
					return procedure.process(r, record);
				}
			});
		}
		// complete() runs after either loop, also when the procedure stopped early.
		procedure.complete();
	}

	@Override
	public com.selsaren.store.record.IRecordFormat getRecordFormat() {
		return base.getRecordFormat();
	}

	@Override
	public void squash(ISquashableRecordSetVersion before, Set<ISquashableRecordSetVersion> forcefullyDiscardedVersions) {
		final RecordArrayListVersion versionBefore = (RecordArrayListVersion) before;
		// versionBefore is the version kept in front of the squashed range, or null to squash from
		// the list's oldest version. The range runs from the version after it up to this one.
		final RecordArrayListVersion oldestToDeleteVersion = null == versionBefore ? base.getOldestVersion() : versionBefore.getTransition().getVersion();

		if (oldestToDeleteVersion == this) {
			// the version has already been squashed so there is nothing further to do here
			return;
		}

		final int sizeVersionBefore = null == versionBefore ? 0 : versionBefore.size();

		// ORs every delta from oldestToDeleteVersion up to this version, plus the delta of the
		// transition leaving versionBefore.
		final ChunkedBitmap mergedDeletionMask = mergeDeltas(versionBefore, oldestToDeleteVersion, this);

		final IPair<ChunkedBitmap, ChunkedBitmap> p = SquashUtil.slice(mergedDeletionMask, oldestToDeleteVersion.size(), sizeVersionBefore);

		// The left part becomes the delta of the single new transition; the right part goes to the
		// list's freeRows, which nulls those records and destroys chunks left fully free.
		final ChunkedBitmap mergedDelta = p.getLeft();
		final ChunkedBitmap discardableRows = p.getRight();

		base.freeRows(discardableRows);

		updateAfterSquash(versionBefore, new RecordArrayListVersion.RecordArrayListTransition(this, mergedDelta));
	}

	@Override
	public void squashAllAfter() {
		// Frees every row past this version's last row and clears the transition, so no newer
		// version stays reachable from here.
		base.freeAllRowsAfter(size - 1);
		setTransition(null);
	}
	
	@Override
	protected ATransactionalVersion.Transition<RecordArrayListVersion> createTransition(RecordArrayListVersion v, RecordArrayListTransaction transaction) {
		// The delta is the transaction's deleted rows, which exists later reads as still visible
		// to this older version.
		return new RecordArrayListTransition(v, transaction.getDeletedRows());
	}

	@Override
	public RecordArrayListVersion.RecordArrayListTransition getTransition() {
		return (RecordArrayListVersion.RecordArrayListTransition) super.getTransition();
	}

	protected static class RecordArrayListTransition extends ATransactionalVersion.Transition<RecordArrayListVersion> {
		/** The delta of the deleted records in this transition */
		final protected ChunkedBitmap delta;

		/**
		 * Constructor
		 *
		 * @param version The version the transition links to. 
		 * @param delta Set deleted rows
		 *
		 */
		public RecordArrayListTransition(RecordArrayListVersion version, ChunkedBitmap delta) {
			super(version);

			this.delta = delta;
		}

		/**
		 * @return the delta of the deleted records in this transition
		 */
		public ChunkedBitmap getDelta() {
			return delta;
		}
	}
	
	@Override
	public void markAsDiscarded() {
		// nothing
	}
	
	protected static ChunkedBitmap mergeDeltas(RecordArrayListVersion versionBefore, RecordArrayListVersion oldestToDelete, RecordArrayListVersion versionAfter) {
		// The walk follows transitions from oldestToDelete and must reach versionAfter; when
		// versionBefore is given, it must have a transition.
		assert oldestToDelete != null;
		ChunkedBitmap mergedDeletedRowMask = null;

		RecordArrayListTransition t;
		for (RecordArrayListVersion v = oldestToDelete; v != versionAfter; v = t.getVersion()) {
			t = v.getTransition();
			mergedDeletedRowMask = mergeDeltas(mergedDeletedRowMask, t.getDelta());
		}
		if (versionBefore != null) {
			mergedDeletedRowMask = mergeDeltas(mergedDeletedRowMask, versionBefore.getTransition().getDelta());
		}
		return mergedDeletedRowMask;
	}
	
	protected static ChunkedBitmap mergeDeltas(ChunkedBitmap mergedDelta, ChunkedBitmap nextDelta) {
		// Null deltas are skipped, and the first non-null one is cloned so later or() calls never
		// change a bitmap stored in a transition. Returns null when every delta is null.
		if (nextDelta == null) {
			return mergedDelta;
		}else{
			if (mergedDelta == null) {
				return nextDelta.clone();
			}else{
				mergedDelta.or(nextDelta);
				return mergedDelta;
			}
		}
	}
	
	@Override
	public String toString() {
		return "RALV@" + getEpochId() + " " + Integer.toHexString(hashCode());
	}
}
