package com.selsaren.store;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

/**
 * Describes one update-where trigger, the element type of IStoreBase's commit-time trigger list:
 * procedure, name, priority, compiled query, selected fields, and read and write dictionary
 * arrays.
 */
public interface IUpdateWhereInfo {
	public ITransactionManager.IUpdateWhereProcedure getUpdateWhereProcedure();

	public IDictionary<Object>[] getReadDictionnaries();
	public IWritableDictionary<Object>[] getWriteDictionnaries();
	public String getName();
	public int getPriority();
	public ICompiledQuery getQuery();
	public List<String> getSelectedFields();
}
