package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;

/**
 * Base of the aggregation bindings: the bulk operations apply the single ones pair by pair.
 */
public abstract class AAggregationBinding implements IAggregationBinding {

	@Override
	public void copy(int[] mapping, int length) {
		for (int i = 0; i < length; i++) {
			// Pair i sits at 2i and 2i+1, so mapping must hold at least 2 * length entries.
			copy(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}

	@Override
	public void aggregate(int[] mapping, int length) {
		for (int i = 0; i < length; i++) {
			aggregate(mapping[i << 1], mapping[(i << 1) + 1]);
		}
	}

}
