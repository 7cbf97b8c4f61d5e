/*
 * Looks up, in one secondary index of a partition, each key position that the operand extracts
 * from the query parameters. It merges the sorted row lists it finds and passes the result to
 * createResult with the caller's filter.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.ISecondaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiled operation searching on a secondary index.
 */
public class SecondaryIndexMultipleCompiledOperation extends AIndexMultipleCompiledOperation {

	public SecondaryIndexMultipleCompiledOperation(int indexId, IDictionaryOperand extractor, int fieldIndex, int limit) {
		super(extractor, indexId, fieldIndex, limit);
	}

	@Override
	public TIntArrayList search(IStorePartitionView target, TIntArrayList filter, Object[] parameters) {
		final ISecondaryRecordIndex index = target.getSecondaryIndexes()[indexId];
		final TIntCollection positions = extractor.getPositions(parameters);
		
		final int[] point = new int[1];
		final List<TIntArrayList> rows = new ArrayList<>(positions.size());
		positions.forEach(new TIntProcedure() {

			@Override
			public boolean execute(int value) {
				point[0] = value;

				// The same one-element array is refilled for every position; a null result means
				// the key has no rows and is skipped.
				final TIntArrayList row = index.getRows(point);
				if (row != null) {
					rows.add(row);
				}
				// Returning true keeps the Trove iteration going over all positions.
				return true;
			}
		});

		return createResult(RowMerger.mergeSorted(rows.toArray(new TIntArrayList[rows.size()])), filter);
	}

}
