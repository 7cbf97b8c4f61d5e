/*
 * Holds one store taking part in a query, the conditions placed on it and the builder used to
 * search it. getConditions returns the live condition set, which starts empty, so callers add
 * conditions by changing that set. The search builder stays null until setStoreSearchBuilder is
 * called.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IStoreSearchBuilder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class QueriedStore implements IQueriedStore {

	/** Source store to query */
	protected final IStoreMetadata store;
	/** Conditions to apply on this store */
	protected final Set<ICondition> conditions;
	/** Utilities to build the search */
	protected IStoreSearchBuilder storeSearchBuilder;

	public QueriedStore(final IStoreMetadata store) {
		// Checked only when assertions are enabled; otherwise a null store is accepted.
		assert store != null;
		this.store = store;
		// Being a HashSet, equal conditions are kept once and their order is not preserved.
		this.conditions = new HashSet<ICondition>();
	}

	@Override
	public Collection<ICondition> getConditions() {
		return conditions;
	}

	@Override
	public IStoreSearchBuilder getStoreSearchBuilder() {
		return storeSearchBuilder;
	}

	@Override
	public void setStoreSearchBuilder(IStoreSearchBuilder storeSearchBuilder) {
		this.storeSearchBuilder = storeSearchBuilder;
	}

	@Override
	public IStoreMetadata getStore() {
		return store;
	}

	@Override
	public String toString() {
		return "QueriedStore [store=" + store + ", conditions=" + conditions + ", storeSearchBuilder=" + storeSearchBuilder + "]";
	}

}
