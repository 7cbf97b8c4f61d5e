package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;

import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * AndPartitionSelector stacks multiple partition selectors together.
 */
public class AndPartitionSelector implements IPartitionSelector {

	/**
	 * Applied in list order, each selector filtering the output of the previous one.
	 */
	protected final List<IPartitionSelector> underlying;

	/** @param underlying selectors to run one after the other */
	public AndPartitionSelector(List<IPartitionSelector> underlying) {
		super();
		this.underlying = underlying;
	}


	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		// With an empty list the input set is returned unchanged, as the same instance.
		TIntSet current = availablePartitions;
		for(IPartitionSelector ps : underlying) {
			// Each selector only ever sees partitions that every earlier selector kept, so the
			// result is their intersection as seen in sequence.
			current = ps.getPartitionsToRunOn(current, parameters);
		}
		return current;
	}

}
