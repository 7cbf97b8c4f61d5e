package com.selsaren.store.query;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.record.impl.Records;

/**
 * Interface for the query manager.
 * It is responsible for compiling and running incoming queries.
 *
 */
public interface IQueryManager extends IQueryRunner {

	/**
	 * Returns the current epoch of the query manager.
	 *
	 * @return the epoch that is currently running this manager
	 */
	public IEpoch getEpoch();

	/**
	 * Compiles a query into an executable query.
	 *
	 * @param query the query to compile
	 * @return an executable query
	 */
	public ICompiledQuery compile(IQuery query) throws InvalidQueryException;

	/**
	 * Runs a compiled query and returns its results.
	 */
	public IDictionaryCursor execute(ICompiledQuery query);

	/**
	 * Returns the dictionaries that can be used to undictionarize the field of a {@link IDictionaryCursor}.
	 *
	 * @see IDictionaryCursor
	 */
	public Records.IDictionaryProvider getResultDictionaries(IRecordQuery query);

	/**
	 * Narrows the return type so that a manager with a different planner can still compile and
	 * execute queries.
	 */
	@Override
	public IQueryManager withQueryPlanner(IQueryPlanner planner);
}
