/*
 * Follows a chain of reference ids from a starting partition. For each id passed to execute, that
 * reference is looked up in the current partition, and the walk moves on to its target partition.
 * After a Trove forEach over the ids, the getters give the final partition and the last reference
 * followed.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;

import gnu.trove.procedure.TIntProcedure;

/**
 * Path outside the partition to follow. This class starts from
 * a partition and references to navigate among them.
 *
 */
public class PartitionPathParser implements TIntProcedure {
	protected IStorePartitionView currentPartition;
	/**
	 * Stays null until the first id is processed, so with no ids it is null and the current
	 * partition is still the starting one.
	 */
	protected IConcreteReference lastConcreteReference;
	
	public PartitionPathParser(IStorePartitionView startingPartition) {
		this.currentPartition = startingPartition;
		this.lastConcreteReference = null;
	}
	
	@Override
	public boolean execute(int value) {
		lastConcreteReference = this.currentPartition.getConcreteReference(value);
		this.currentPartition = lastConcreteReference.getTargetPartition();
		// Returning true keeps the Trove iteration going over the remaining ids.
		return true;
	}
	
	public IStorePartitionView getCurrentPartition() {
		return currentPartition;
	}
	
	public IConcreteReference getLastConcreteReference() {
		return lastConcreteReference;
	}
}
