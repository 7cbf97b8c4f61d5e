package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.condition.impl.ConditionScanProcedure;
import com.selsaren.store.query.condition.impl.LimitConditionScanProcedure;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.array.TIntArrayList;

/**
 * Search rows in a partition by scanning all its records and filtering them on
 * the basis of a condition.
 * 
 *
 */
public class ConditionScanCompiledOperation implements ICompiledPartitionContentOperation {
	/** Compiled condition */
	protected final ICompiledCondition condition;
	/** The fields to capture */
	protected final int[] fields;
	/** Maximum number of records to return */
	protected final int limit;

	/**
	 * Constructor.
	 * 
	 * @param condition
	 *            the condition
	 * @param fields
	 *            the fields
	 * @param limit
	 *            the maximum number of rows to collect
	 */
	public ConditionScanCompiledOperation(
			ICompiledCondition condition,
			int[] fields,
			int limit) {
		this.condition = condition;
		this.fields = fields;
		this.limit = limit;
	}

	@Override
	public TIntArrayList search(
			IStorePartitionView target,
			TIntArrayList filter,
			Object[] parameters) {
		ICompiledConditionInstance conditionInstance = condition.createInstance(target.getPartitionId(), parameters);

		// A condition known never to match skips the scan entirely.
		if (conditionInstance.willNeverMatch()) {
			return new TIntArrayList(0);
		}

		// A limit of 0 means no limit, so the unbounded procedure is used.
		ConditionScanProcedure proc = limit == 0 ?
				new ConditionScanProcedure(conditionInstance) : new LimitConditionScanProcedure(conditionInstance, limit);

		// Only the rows in filter are scanned.
		target.getRecords().scan(proc, filter);

		return proc.getResult();
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat baseStoreRecordFormat) {
		// A scan cannot tell which partitions to skip, so all are visited.
		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}
}
