package com.selsaren.store.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.List;

/**
 * A {@link IUpdateWhereInfo} defined on a {@link IStore table}.
 *
 *
 */
public class UpdateWhereInfo extends AUpdateWhereInfo implements IUpdateWhereInfo {

	/** The compiled query. */
	protected final ICompiledQuery query;

	/**
	 * Constructs a new {@link UpdateWhereInfo}.
	 *
	 * @param query the compiled query.
	 * @param updateWhereProcedure the procedure to call for update-where checks.
	 * @param readDictionnaries the read dictionaries.
	 * @param writeDictionnaries the write dictionaries.
	 * @param priority the task priority.
	 * @param name the name of the "update-where" checks.
	 * @param selectedFields the list of fields selected by the ICompiledQuery.
	 */
	public UpdateWhereInfo(ICompiledQuery query, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure, IDictionary<Object>[] readDictionnaries,
			IWritableDictionary<Object>[] writeDictionnaries, int priority, String name, List<String> selectedFields) {
		// Everything except the query is kept by the parent class; selectedFields is expected to
		// match the fields the compiled query selects.
		super(updateWhereProcedure, readDictionnaries,writeDictionnaries,priority,name,selectedFields);
		this.query = query;
	}

	@Override
	public ICompiledQuery getQuery() {
		return query;
	}
}
