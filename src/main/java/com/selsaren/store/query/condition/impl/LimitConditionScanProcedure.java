package com.selsaren.store.query.condition.impl;

import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordReader;

/**
 * Condition procedure with a limit of result to find.
 * 
 *
 */
public class LimitConditionScanProcedure extends ConditionScanProcedure {

	protected final int limit;

	protected int rowsFound;

	public LimitConditionScanProcedure(final ICompiledConditionInstance condition, final int limit) {
		super(condition);
		this.limit = limit;
		// A limit of 0 means no limit elsewhere; here it would stop the scan right after the first
		// row, since 0 found rows is never below 0.
		assert this.limit != 0; // this means the caller should have called ConditionScanProcedure instead of this one.
		this.rowsFound = 0;
	}

	@Override
	public boolean process(final int row, final IRecordReader record) {
		testInterruption();
		if (condition.evaluate(record)) {
			this.result.add(row);
			rowsFound++;
		}
		// Returning false stops the scan once limit rows have matched; rows not matching keep the
		// scan going.
		return rowsFound < limit;
	}
}
