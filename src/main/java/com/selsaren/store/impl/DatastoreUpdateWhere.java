package com.selsaren.store.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.ITransactionManager;

/**
 * A wrapper for an UpdateWhere instruction.
 */
public class DatastoreUpdateWhere {

	/** Selection (store + fields) */
	protected final ISelection selection;

	/** Where clause */
	protected final ICondition conditions;

	/** update procedure */
	protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

	/**
	 * Constructor
	 *
	 * @param selection the underlying selection
	 * @param conditions the where clause
	 * @param updateWhereProcedure the update procedure
	 */
	public DatastoreUpdateWhere(ISelection selection, ICondition conditions, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) {
		super();
		this.selection = selection;
		this.conditions = conditions;
		this.updateWhereProcedure = updateWhereProcedure;
	}

	public ISelection getSelection() {
		return selection;
	}

	public ICondition getConditions() {
		return conditions;
	}

	public ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure() {
		return updateWhereProcedure;
	}
}
