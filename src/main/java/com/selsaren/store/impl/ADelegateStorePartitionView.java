/*
 * Forwards each IStorePartitionView call unchanged to the wrapped view, so a subclass overrides
 * only the calls it needs to change. Results, arrays and tasks pass straight through without
 * wrapping, so callers see the wrapped view's own objects.
 */
package com.selsaren.store.impl;

import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.ISecondaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;

import java.util.concurrent.ForkJoinTask;

/**
 * Implementation of {@link IStorePartitionView} which forwards every call to the provided
 * delegate.
 */
public abstract class ADelegateStorePartitionView implements IStorePartitionView {
	/**
	 * Set once in the constructor and used by every forwarded call; a null here makes each call
	 * throw NullPointerException.
	 */
	protected final IStorePartitionView underlying;

	public ADelegateStorePartitionView(IStorePartitionView underlying) {
		super();
		this.underlying = underlying;
	}

	@Override
	public IMultiVersionStore getStore() {
		return underlying.getStore();
	}

	@Override
	public int getPartitionId() {
		return underlying.getPartitionId();
	}

	/**
	 * The task goes to the wrapped view for execution; this class does not run or track it.
	 */
	@Override
	public void submitTask(ForkJoinTask<?> task) {
		underlying.submitTask(task);
	}

	@Override
	public IRecordSetView getRecords() {
		return underlying.getRecords();
	}

	@Override
	public IConcreteReference getConcreteReference(int index) {
		return underlying.getConcreteReference(index);
	}

	@Override
	public int getReferenceCount() {
		return underlying.getReferenceCount();
	}

	@Override
	public IPrimaryRecordIndex[] getPrimaryIndexes() {
		return underlying.getPrimaryIndexes();
	}

	@Override
	public ISecondaryRecordIndex[] getSecondaryIndexes() {
		return underlying.getSecondaryIndexes();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return underlying.getMixedWorkloadPool();
	}
}
