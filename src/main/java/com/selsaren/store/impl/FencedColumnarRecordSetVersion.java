/*
 * Record-set version whose accessors run the ColumnarRecordSetVersion logic inside an
 * ActiveCollector fast fence and then check, on release, whether the version was discarded
 * meanwhile. Each override catches any Throwable from the superclass, Errors included, into a
 * local. Its finally then calls releaseFence(fence, throwable), which releases the fence first and
 * then throws: DiscardedEpochException if markAsDiscarded has run, with the caught throwable
 * suppressed, or otherwise QuartetRuntimeException wrapping the throwable. The discard flag is the
 * only state shared between markAsDiscarded and the accessors. MultiVersionColumnarRecordSet
 * creates these versions.
 */
package com.selsaren.store.impl;

import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.list.TIntList;

/**
 * <p>
 * Fenced implementation of {@link ColumnarRecordSetVersion}, to protect against under-fire destructive operations.
 * </p>
 * <p>
 * This implementation surrounds each accessor with the acquisition and release of a fast fence from
 * {@link ActiveCollector}. Should the version have been discarded, the accessor throws a
 * {@link DiscardedEpochException} when releasing the fence.
 * </p>
 *
 * @see FencedColumnarRecordSetTransaction
 */
public class FencedColumnarRecordSetVersion extends ColumnarRecordSetVersion implements IDiscardableVersion {

	/**
	 * Volatile so that a discard marked on one thread is seen by accessors releasing their fences
	 * on another; nothing in this class sets it back to false.
	 */
	protected volatile boolean isDiscarded = false;

	/**
	 * @param store
	 * @param size
	 * @param epoch
	 */
	public FencedColumnarRecordSetVersion(ColumnarRecordSet store,
			int size,
			IEpoch epoch) {
		super(store, size, epoch);
	}


	@Override
	public boolean exists(int row) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			// A throw from the finally replaces this return: if the version is discarded while the
			// call runs, the caller gets DiscardedEpochException instead of the result, even
			// though the superclass succeeded.
			return super.exists(row);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		// Only reached when the superclass threw, and releaseFence always throws when given a
		// non-null throwable, so this line exists to satisfy the compiler.
		throw new IllegalStateException("Should not reach here");
	}


	@Override
	public int getNextValidRow(int row) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.getNextValidRow(row);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public int getPreviousValidRow(int row) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.getPreviousValidRow(row);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public IRecordReader read(int row) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.read(row);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void scan(IRecordProcedure procedure) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			super.scan(procedure);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public void scan(IRecordProcedure procedure, TIntList filteredRows) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			super.scan(procedure, filteredRows);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			return super.readDictionarizedFields(row, selectedFields);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
		throw new IllegalStateException("Should not reach here");
	}

	@Override
	public void scanNonNull(IRecordProcedure procedure, int selectedField, TIntList filteredRows) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			super.scanNonNull(procedure, selectedField, filteredRows);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
		Object f = acquireFence();
		Throwable ex = null;
		try {
			super.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		} catch (Throwable t) {
			ex = t;
		} finally {
			releaseFence(f, ex);
		}
	}

	@Override
	public void markAsDiscarded() {
		super.markAsDiscarded();
		// The flag is set only after the superclass discard returns; if that call throws, the flag
		// stays false and accessors keep reporting ordinary errors.
		isDiscarded = true;
	}

	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	protected void releaseFence(Object fence, Throwable t) {
		// Released before the discard check so the fence is returned even on the throwing paths
		// below.
		ActiveCollector.releaseFastFence(fence);
		if (isDiscarded) {
			DiscardedEpochException exception =
					new DiscardedEpochException("This version has been garbage collected " + getEpoch());

			if (t != null) {
				exception.addSuppressed(t);
			}
			throw exception;
		} else {
			if (t != null) {
				throw new QuartetRuntimeException("An unexpected error occured", t);
			}
		}
	}


}
