/*
 * A version of a ColumnarRecordSet holds the base set, a row count and an epoch. Every read query
 * goes to the base together with the epoch id and size, and those two values decide which rows the
 * version sees. Squashing hands row reclamation to the base, while the obsolete and discard hooks
 * do nothing.
 */
package com.selsaren.store.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableRecordSetVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;

import gnu.trove.list.TIntList;

import java.util.Set;

/**
 * Represents a ColumnarVersion, i.e. specific version of a {@link ColumnarRecordSet}.
 * 
 * 
 */
public class ColumnarRecordSetVersion extends ARecordSetVersion<ColumnarRecordSetVersion, ColumnarRecordSet, ColumnarRecordSetTransaction> {

	/**
	 * Constructor
	 * 
	 * @param recordSet
	 * @param size
	 * @param epoch
	 */
	public ColumnarRecordSetVersion(ColumnarRecordSet recordSet, int size, IEpoch epoch) {
		super(recordSet, size, epoch);
	}

	@Override
	public void markObsolete(ColumnarRecordSetVersion newVersion, ColumnarRecordSetTransaction transaction) {
		// do nothing
	}

	@Override
	public boolean exists(int row) {
		// Existence depends on both the epoch id and the size bound, not on the row index alone.
		return base.exists(row, this.epoch.getId(), this.size);
	}

	@Override
	public int getNextValidRow(int row) {
		return base.getNextValidRow(row, this.epoch.getId(), this.size);
	}

	@Override
	public int getPreviousValidRow(int row) {
		return base.getPreviousValidRow(row, this.epoch.getId(), this.size);
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		// -1 fills the field slot in the last argument; scanNonNull passes its selected field
		// there instead.
		base.scan(epoch.getId(), this.size, procedure, -1);
	}

	@Override
	public void scan(IRecordProcedure procedure, TIntList filteredRows) {
		base.scan(epoch.getId(), this.size, procedure, filteredRows, -1);
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int selectedField, TIntList filteredRows) {
		base.scan(epoch.getId(), this.size, procedure, filteredRows, selectedField);
	}

	@Override
	public void markAsDiscarded() {
		// NOOP
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return base.getRecordFormat();
	}

	@Override
	public void squash(
			ISquashableRecordSetVersion versionBefore,
			Set<ISquashableRecordSetVersion> forcefullyDiscardedVersions) {
		// Frees the rows that are unreachable between versionBefore and this version;
		// forcefullyDiscardedVersions is not consulted here.
		this.base.freeUnreachableRows(
						versionBefore,
						this);
	}

	@Override
	public void squashAllAfter() {
		// Frees every row that the base created after this version.
		this.base.freeAllRowsCreatedAfter(this);
	}

	/**
	 * @see com.selsaren.multiversion.impl.ATransactionalVersion#getTransition()
	 */
	@Override
	public ATransactionalVersion.Transition<ColumnarRecordSetVersion> getTransition() {
		// Not supported for columnar versions
		throw new UnsupportedOperationException();
	}

}
