/*
 * Answers a partition-content search by returning every row: either the incoming filter cut to the
 * limit, or a full scan of the partition's records. search returns a non-null filter through
 * RowMerger.limitRows, which hands back the same list when no cut is needed. Otherwise it scans
 * with one of two nested procedures that append each row index to a fresh list. The operand and
 * field index serve only to build the partition selector.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionMultiplePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.array.TIntArrayList;

public class ReturnAllPartitionCompiledOperation implements ICompiledPartitionContentOperation {
	/**
	 * A limit of 0 means no limit; both search paths test it.
	 */
	protected final int limit;
	protected final int fieldIndex;
	protected final IDictionaryOperand operand;
	/**
	 * Simple constructor
	 * @param operand the operand to compile
	 * @param fieldIndex the field operand's field index
	 * @param limit only return X amount of value ( 0 for infinite )
	 */
	public ReturnAllPartitionCompiledOperation(IDictionaryOperand operand, int fieldIndex, int limit) {
		this.operand = operand;
		this.fieldIndex = fieldIndex;
		this.limit = limit;
	}
	
	@Override
	public TIntArrayList search(IStorePartitionView target, TIntArrayList filter, Object[] parameters) {
		// With a filter, rows are never read: a prior step already chose them, so only the limit
		// is applied.
		if(filter != null) {
			return RowMerger.limitRows(filter, limit);
		}
		
		TIntArrayList result = new QIntArrayList();
		
		// The unlimited procedure avoids a size check on every row when the limit is 0.
		IRecordProcedure proc = (limit == 0) ? new GetAllRowsProcedure(result) : new GetAllRowsLimitProcedure(limit, result);
		target.getRecords().scan(proc);
		
		return result;
	}
	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat format) {
		// The selector picks partitions by the operand's values, so the field must be the one the
		// store is partitioned by.
		assert(baseStorePartitioning.isPartitionedByValue(fieldIndex));
		return new PositionMultiplePartitionSelector(operand, baseStorePartitioning, fieldIndex, format);
	}
	@Override
	public boolean isContentOperation() {
		return true;
	}
	
	public static class GetAllRowsProcedure implements IRecordProcedure {
		protected final TIntArrayList result;
		
		public GetAllRowsProcedure(TIntArrayList result) {
			this.result = result;
		}

		@Override
		public boolean process(int row, IRecordReader record) {
			result.add(row);
			return true;
		}

		@Override
		public void complete() {
			// Do Nothing
		}
	}
	
	protected static class GetAllRowsLimitProcedure implements IRecordProcedure {
		protected final int limit;
		protected final TIntArrayList result;
		
		public GetAllRowsLimitProcedure(int limit, TIntArrayList result) {
			this.limit = limit;
			this.result = result;
		}
		
		@Override
		public boolean process(int row, IRecordReader record) {
			result.add(row);
			// With limit 3, the third row makes the size 3 and process returns false, so no fourth
			// row is added.
			return result.size() < limit;
		}
		
		@Override
		public void complete() {
			// Do nothing
		}
	}
}
