package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.ISingleFieldMatchRecordProcedure;

import gnu.trove.list.TIntList;

/**
 *
 * Special procedure which either accepts or rejects all rows.
 *
 */
public class ConstantRecordMatchProcedure implements ISingleFieldMatchRecordProcedure {

	/**
	 * Whether all rows are accepted or all rows are rejected.
	 */
	protected final boolean constant;
	/**
	 * Accepted rows are added here.
	 */
	protected final TIntList result;

	/**
	 * Number of calls to the procedure.
	 */
	protected int callCount;

	/**
	 * Constructor.
	 * 
	 * @param matches
	 * @param resultHolder
	 */
	public ConstantRecordMatchProcedure(final boolean matches, final TIntList resultHolder) {
		constant = matches;
		result = resultHolder;
	}

	/** {@inheritDoc} */
	@Override
	public boolean process(final int row, final IRecordReader record) {
		testInterruption();

		// Rows are recorded only when everything matches. The return value tells the caller
		// whether the row was accepted, so with a false constant every row is rejected and nothing
		// is collected.
		if (constant) {
			result.add(row);
		}
		return constant;
	}

	/** {@inheritDoc} */
	@Override
	public boolean processMatches(int row, IRecordReader record) {
		// Delegates to process, so a LimitRecordProcedure wrapping this one counts every row
		// toward its limit when the constant is true.
		return process(row, record);
	}
	
	/** {@inheritDoc} */
	@Override
	public void complete() {
		// Nothing to do
	}

	/**
	 * Catches the interruption of the current task.
	 */
	protected void testInterruption() {
		// Only check for interruption once every 4096 calls to limit the number of checks.
		if ((callCount & 0xFFF) == 0xFFF) {
			CancellationUtils.checkCurrentInterruption();
		}
		// The counter is incremented after the test, so the first check happens on the 4096th call
		// (callCount 4095). After int overflow the low 12 bits keep cycling, so the period holds.
		callCount++;
	}

	@Override
	public Boolean getConstantMatch() {
		// Never null here. FieldLookupCompiledOperation uses a non-null value to return an empty
		// list or skip per-row matching.
		return constant;
	}

	@Override
	public boolean supportsNulls() {
		// This procedure either accepts all null or reject all null
		return true;
	}
}
