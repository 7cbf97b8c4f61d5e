package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

import gnu.trove.list.array.TIntArrayList;

/**
 * Primary index look up operation implementation.
 * 
 *
 */
public class CompiledPrimaryIndexOperation extends ACompiledIndexOperation {
	
	/**
	 * Instantiates a new compiled primary index operation.
	 *
	 * @param indexId the index id
	 * @param extractors the maintained parameter extractors
	 * @param indexedField the indexed fields in the form of the dictionarized value corresponding to the values to look up from the given extractors
	 */
	public CompiledPrimaryIndexOperation(int indexId, IDictionaryOperand[] extractors, int[] indexedField) {
		super(indexId, extractors, indexedField);
	}

	@Override
	public TIntArrayList search(IStorePartitionView target, TIntArrayList filter, Object[] parameters) {
		IPrimaryRecordIndex index = target.getPrimaryIndexes()[indexId];
		
		int[] lookupPoint = getLookupPoint(parameters);
		
		// if one value required for index field is not found, no result can be found
		if (lookupPoint == null) {
			// A missing dictionary value means no row can hold the key.
			return new TIntArrayList(0);
		}
		
		int r = index.getRow(lookupPoint);

		// Integer.MAX_VALUE is the index's not-found result.
		if (r == Integer.MAX_VALUE) {
			return new TIntArrayList();
		} else {
			// The single found row is returned only if filter allows it.
			return RowMerger.mergeWithFilter(r, filter);
		}
	}
}
