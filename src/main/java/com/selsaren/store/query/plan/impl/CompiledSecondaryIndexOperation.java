package com.selsaren.store.query.plan.impl;

import com.selsaren.store.ISecondaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

import gnu.trove.list.array.TIntArrayList;

/**
 * Secondary index look up operation implementation.
 * 
 *
 */
public class CompiledSecondaryIndexOperation extends ACompiledIndexOperation {

	/** The maximum number of results returned */
	protected final int limit;

	/**
	 * Instantiates a new compiled secondary index operation.
	 *
	 * @param indexId
	 *            the index id
	 * @param extractors
	 *            the maintained parameter extractors
	 * @param indexedField
	 *            the indexed fields in the form of the dictionarized value corresponding to the values to look up from the given extractors
	 * @param limit
	 *            the limit
	 */
	public CompiledSecondaryIndexOperation(
			int indexId,
			IDictionaryOperand[] extractors,
			int[] indexedField,
			int limit) {
		super(indexId, extractors, indexedField);
		this.limit = limit;
	}

	@Override
	public TIntArrayList search(
			IStorePartitionView target,
			TIntArrayList filter,
			Object[] parameters) {
		ISecondaryRecordIndex index = target.getSecondaryIndexes()[indexId];
		
		int[] lookupPoint = getLookupPoint(parameters);
		
		// if one value required for index field is not found, no result can be found
		if (lookupPoint == null) {
			return new TIntArrayList(0);
		}

		TIntArrayList searchResult = index.getRows(lookupPoint);

		// Index rows are intersected with filter and cut to limit rows.
		return RowMerger.mergeWithFilter(searchResult, filter, limit);
	}
}
