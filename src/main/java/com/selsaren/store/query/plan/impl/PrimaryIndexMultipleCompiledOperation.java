/*
 * Resolves dictionary positions to row numbers through one of the partition's primary indexes,
 * then passes the sorted rows to the base class's createResult together with the optional filter.
 * The extractor turns the query parameters into positions. Each position is looked up as a
 * one-element point, and positions absent from the index are dropped.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

public class PrimaryIndexMultipleCompiledOperation extends AIndexMultipleCompiledOperation {

	public PrimaryIndexMultipleCompiledOperation(int indexId, IDictionaryOperand extractor, int fieldIndex, int limit) {
		super(extractor, indexId, fieldIndex, limit);
	}

	@Override
	public TIntArrayList search(final IStorePartitionView target, final TIntArrayList filter, Object[] parameters) {
		final IPrimaryRecordIndex index = target.getPrimaryIndexes()[indexId];
		TIntCollection positions = extractor.getPositions(parameters);
		// Sized for the worst case of one row per position. The second argument is the list's
		// no-entry value.
		final TIntArrayList rows = new TIntArrayList(positions.size(), Integer.MIN_VALUE);
		// A single key array is reused for every lookup, so the loop allocates no new point per
		// position.
		final int[] point = new int[1];
		positions.forEach(new TIntProcedure() {
			@Override
			public boolean execute(int value) {
				point[0] = value;
				int r = index.getRow(point);
				// Integer.MAX_VALUE means the point is not in the index
				if (r != Integer.MAX_VALUE) {
					rows.add(r);
				}
				return true;
			}
		});
		// Rows come back in position order, not row order, so they are sorted ascending before
		// createResult sees them.
		rows.sort();
		return createResult(rows, filter);
	}

}
