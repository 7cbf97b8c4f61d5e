/*
 * Record-set transaction that wraps every read, scan, transfer and revert accessor of
 * ColumnarRecordSetTransaction in an ActiveCollector fast fence. Each override takes a fence,
 * delegates to the superclass with the same arguments, and releases that fence in a finally block,
 * so the fence is returned whether the call completes or throws. Exceptions from the superclass
 * propagate unchanged: unlike FencedColumnarRecordSetVersion, no discard check is made on release.
 * MultiVersionColumnarRecordSet creates one of these for each new transaction, over the base
 * record set and its most recent version.
 */
package com.selsaren.store.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

import gnu.trove.list.TIntList;

/**
 * <p>
 * Fenced implementation of {@link ColumnarRecordSetTransaction}, to protect against under-fire destructive operations.
 * </p>
 * <p>
 * This implementation surrounds each accessor with the acquisition and release of a fast fence from
 * {@link ActiveCollector}.
 * </p>
 *
 *
 * @see FencedColumnarRecordSetVersion
 */
public class FencedColumnarRecordSetTransaction extends ColumnarRecordSetTransaction {

	public FencedColumnarRecordSetTransaction(ColumnarRecordSet records,
			ColumnarRecordSetVersion currentVersion) {
		super(records, currentVersion);
	}

	/**
	 * @return fence
	 */
	protected Object acquireFence() {
		// Each accessor passes the token it gets here back to releaseFence once, in its finally
		// block.
		return ActiveCollector.acquireFastFence();
	}

	/**
	 * @param fence
	 */
	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}

	@Override
	public boolean exists(int row) {
		// The fence is acquired before the try, so if acquiring it fails the finally is skipped
		// and no fence is released that was never taken; every accessor below repeats this
		// pattern.
		Object f = acquireFence();
		try {
			return super.exists(row);
		} finally {
			releaseFence(f);
		}
	}


	@Override
	public int getNextValidRow(int row) {
		Object f = acquireFence();
		try {
			return super.getNextValidRow(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public int getPreviousValidRow(int row) {
		Object f = acquireFence();
		try {
			return super.getPreviousValidRow(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public IRecordReader read(int row) {
		Object f = acquireFence();
		try {
			return super.read(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public IRecordReader readDeleted(int row) {
		Object f = acquireFence();
		try {
			return super.readDeleted(row);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		Object f = acquireFence();
		try {
			super.scan(procedure);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void scan(IRecordProcedure procedure, TIntList filteredRows) {
		Object f = acquireFence();
		try {
			super.scan(procedure, filteredRows);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		Object f = acquireFence();
		try {
			return super.readDictionarizedFields(row, selectedFields);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public int[] readDictionarizedFieldsDeleted(int row, int[] selectedFields) {
		Object f = acquireFence();
		try {
			return super.readDictionarizedFieldsDeleted(row, selectedFields);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int selectedField, TIntList filteredRows) {
		Object f = acquireFence();
		try {
			super.scanNonNull(procedure, selectedField, filteredRows);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		Object f = acquireFence();
		try {
			super.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		} finally {
			releaseFence(f);
		}
	}

	@Override
	public void revertToVersion(IRecordSetVersion targetVersion, IStorePartitionTransaction t) {
		// Revert is fenced like the readers, and the fence is held for the whole superclass
		// revert, including any work done through the partition transaction t.
		Object f = acquireFence();
		try {
			super.revertToVersion(targetVersion, t);
		} finally {
			releaseFence(f);
		}
	}


}
