package com.selsaren.store.part;

import gnu.trove.set.TIntSet;

/**
 * This class filter partitions.
 * Given a list of partition ids, it returns a new list containing only partitions that satisfy the partitioning condition.
 *
 */
public interface IPartitionSelector {
	
	/**
	 * @param partitions the available partition ids
	 * @param parameters
	 * @return the selected partition ids
	 */
	public TIntSet getPartitionsToRunOn(final TIntSet partitions, Object[] parameters);
	
}
