package com.selsaren.store.query.plan.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionMultiplePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.list.array.TIntArrayList;

/**
 * Abstract implementation of a multiple index based operation
 * 
 *
 */
public abstract class AIndexMultipleCompiledOperation implements ICompiledPartitionContentOperation {
	/** Extractor extracting the parameters for one of the operand */
	protected final IDictionaryOperand extractor;
	/** The maximum number of result */
	protected final int limit;
	/** The id of the index to use */
	protected final int indexId;
	/** The index of the (first) field to look up */
	protected final int fieldIndex;

	/**
	 * Instantiates a new compiled multiple operation.
	 * 
	 * @param extractor
	 *            the extractor
	 * @param id
	 *            the index id
	 * @param field
	 *            the indexed field
	 * @param limit
	 *            the limit
	 */
	public AIndexMultipleCompiledOperation(
			IDictionaryOperand extractor,
			int id,
			int field,
			int limit) {
		super();
		this.extractor = extractor;
		this.indexId = id;
		this.limit = limit;
		this.fieldIndex = field;
	}

	/**
	 * Creates the result by merging the rows matching the condition with the given rows filter
	 * 
	 * @param rows
	 *            the rows matching the condition
	 * @param rowsFilter
	 *            the rows to return
	 * @return the merged rows
	 */
	protected TIntArrayList createResult(TIntArrayList rows, TIntArrayList rowsFilter) {
		// Rows outside rowsFilter are dropped and at most limit rows are kept.
		return RowMerger.mergeWithFilter(rows, rowsFilter, limit);
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat baseStoreRecordFormat) {
		// if partitioning operates on the corresponding field, then this
		// particular
		// index is to be used
		if (baseStorePartitioning.canSkipPartitions(new int[] { fieldIndex })) {
			return new PositionMultiplePartitionSelector(
					extractor,
					baseStorePartitioning,
					fieldIndex,
					baseStoreRecordFormat);
		}
		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}
}
