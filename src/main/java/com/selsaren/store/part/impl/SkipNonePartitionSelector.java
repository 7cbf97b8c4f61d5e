package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;

import gnu.trove.set.TIntSet;

/**
 * A partition selector that returns all the available partitions.
 */
public class SkipNonePartitionSelector implements IPartitionSelector {

	/**
	 * Constructor.
	 */
	public SkipNonePartitionSelector() {
		super();
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		// No optimization here, simply return the original set
		return availablePartitions;
	}

}
