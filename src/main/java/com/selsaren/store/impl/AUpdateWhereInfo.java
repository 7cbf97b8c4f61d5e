/*
 * Holds one update-where request: its procedure, read and write dictionary arrays, priority, name
 * and selected field names. Each getter returns the very reference given to the constructor; the
 * arrays and the list are not copied, so later changes to them show through.
 */
package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

public abstract class AUpdateWhereInfo implements IUpdateWhereInfo {

	protected final int priority;
	protected final String name;
	protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;
	/**
	 * Read and write dictionary arrays are stored separately, each as given.
	 */
	protected final IDictionary<Object>[] readDictionnaries;
	protected final IWritableDictionary<Object>[] writeDictionnaries;
	protected final List<String> selectedFields;

	public AUpdateWhereInfo(
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			IDictionary<Object>[] readDictionnaries,
			IWritableDictionary<Object>[] writeDictionnaries,
			int priority,
			String name,
			List<String> selectedFields
	) {
		this.updateWhereProcedure = updateWhereProcedure;
		this.readDictionnaries = readDictionnaries;
		this.writeDictionnaries = writeDictionnaries;
		this.priority = priority;
		this.name = name;
		this.selectedFields = selectedFields;
	}

	@Override
	public ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure() {
		return updateWhereProcedure;
	}

	@Override
	public IDictionary<Object>[] getReadDictionnaries() {
		// This returns the internal array, so any change a caller makes to an entry is seen by
		// every other holder of this info.
		return readDictionnaries;
	}

	@Override
	public IWritableDictionary<Object>[] getWriteDictionnaries() {
		return writeDictionnaries;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public List<String> getSelectedFields() {
		return selectedFields;
	}

}
