package com.selsaren.store.query.condition.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.array.TIntArrayList;

/**
 * Procedure to apply a {@link ICompiledConditionInstance} to a column and keep all the line that return true to the condition.
 * 
 *
 */
public class ConditionScanProcedure implements IRecordProcedure {
	protected final ICompiledConditionInstance condition;

	/**
	 * Collects matching row numbers in scan order; callers read it through getResult after the
	 * scan.
	 */
	protected final TIntArrayList result = new QIntArrayList();

	protected int callCount;

	public ConditionScanProcedure(final ICompiledConditionInstance condition) {
		this.condition = condition;
	}

	@Override
	public boolean process(final int row, final IRecordReader record) {
		testInterruption();
		if (condition.evaluate(record)) {
			result.add(row);
		}
		// Always true so the scan visits every row; only the limited subclass stops early.
		return true;
	}
	

	/**
	 * Interruption is checked only when the low twelve bits of the counter are all set, that is on
	 * calls 4095, 8191 and so on, once every 4096 records, to keep the per-row cost low.
	 */
	protected void testInterruption() {
		//we don't want to check the interruption at every record
		if((callCount & 0x0FFF) == 0xFFF) {
			CancellationUtils.checkCurrentInterruption();
		}
		callCount++;
	}

	@Override
	public void complete() {
		//Nothing to do
	}

	public TIntArrayList getResult() {
		return result;
	}
}
