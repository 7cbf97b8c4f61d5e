package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

/**
 * Specialization of {@link AUpdateWhereInfo} that updates record set fields before they are inserted into the
 * {@link Datastore}.
 *
 */
public class InsertionTimeUpdateWhereInfo extends AUpdateWhereInfo implements IInsertionTimeUpdateWhereInfo {

	/**
	 * The condition on the original (non-flattened) record to determine if the update should be applied at insertion time
	 * or not.
	 */
	protected final ICompiledConditionInstance condition;

	/** The flattener factory to flatten records before the proper blending and insertion operations */
	protected final IRecordFlattenerFactory flattenerFactory;

	/**
	 * Constructor
	 *
	 * @param condition Condition to evaluate before updating an inserted tuple
	 * @param flattenerFactory Flattener
	 * @param updateWhereProcedure Update procedure to execute
	 * @param readDictionnaries Dictionaries for reading
	 * @param writeDictionnaries Dictionaries for writing
	 * @param priority Priority
	 * @param name Name
	 * @param selectedFields Fields to update
	 */
	public InsertionTimeUpdateWhereInfo(ICompiledConditionInstance condition,
			IRecordFlattenerFactory flattenerFactory,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			IDictionary<Object>[] readDictionnaries,
			IWritableDictionary<Object>[] writeDictionnaries,
			int priority,
			String name,
			List<String> selectedFields) {
		// The condition is checked against the original, unflattened record before the update
		// procedure runs.
		super(updateWhereProcedure, readDictionnaries, writeDictionnaries, priority, name, selectedFields);
		this.condition = condition;
		this.flattenerFactory = flattenerFactory;
	}

	/**
	 * Gets the condition to evaluate before updating an inserted tuple
	 *
	 * @return condition
	 */
	@Override
	public ICompiledConditionInstance getCondition() {
		return condition;
	}

	/**
	 * Gets the {@link IRecordFlattenerFactory} used to flatten records before evaluation
	 *
	 * @return factory
	 */
	@Override
	public IRecordFlattenerFactory getFlattenerFactory() {
		return flattenerFactory;
	}

	@Override
	public ICompiledQuery getQuery() {
		// Insertion-time updates are driven by a condition, not a query, so this accessor is
		// rejected.
		throw new UnsupportedOperationException("Not supported in " + InsertionTimeUpdateWhereInfo.class.getName());
	}

}
