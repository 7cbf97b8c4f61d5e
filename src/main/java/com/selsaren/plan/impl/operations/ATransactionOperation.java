/*
 * Base for commit operations bound to one store: performAsync runs the subclass's doPerformAsync
 * only when that store's id is among the locked stores.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.plan.ITransactionOperation;
import com.selsaren.store.IMultiVersionStore;

import gnu.trove.set.TIntSet;

import java.util.concurrent.CountedCompleter;

public abstract class ATransactionOperation implements ITransactionOperation {

	/** The operation name */
	protected final String name;
	/** The target store for the update */
	protected final IMultiVersionStore store;

	/**
	 * Default constructor
	 * 
	 * @param name
	 * @param store
	 */
	public ATransactionOperation(String name, IMultiVersionStore store) {
		this.name = name;
		this.store = store;
	}

	@Override
	public void performAsync(CountedCompleter<?> sync, TIntSet lockedStores) {
		// When skipped, sync is never touched, so this operation adds no pending count for the
		// caller to wait on.
		if (!lockedStores.contains(store.getMetadata().getId())) {
			return;
		}
		doPerformAsync(sync);
	}

	/**
	 * Implementations either finish synchronously or add pending counts to sync themselves.
	 */
	protected abstract void doPerformAsync(CountedCompleter<?> sync);

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this.name;
	}
}
