/*
 * Builds a publishing plan in which each available partition id forms its own single-element list,
 * so each partition gets its own fetching task and none waits on another. For available ids [3, 7]
 * the plan is [[3], [7]].
 */
package com.selsaren.store.selection.impl;

import com.selsaren.plan.ITransactionContent;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.List;

/**
 * Default {@link ATransactionPublishingScheduler}.
 * This scheduler publishes each available partition content in its own fetching task.
 *
 *
 */
public class DefaultDatastoreTransactionPublishingScheduler extends ATransactionPublishingScheduler {

	@Override
	public List<TIntList> scheduleFetching(ITransactionContent content) {
		final TIntList availablePartitions = content.getAvailablePartitionIds();
		final List<TIntList> res = new ArrayList<>(availablePartitions.size());
		availablePartitions.forEach(new TIntProcedure() {
			
			@Override
			public boolean execute(int value) {
				final TIntArrayList resList = new TIntArrayList(1);
				resList.add(value);
				res.add(resList);
				// Returning true keeps the iteration going over all ids.
				return true;
			}
		});
		return res;
	}

}
