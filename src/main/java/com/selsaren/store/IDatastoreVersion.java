package com.selsaren.store;

import com.selsaren.multiversion.IVersion;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IQueryRunner;

/**
 * A committed version of a datastore
 */
public interface IDatastoreVersion extends IVersion {

	/**
	 * @return the schema defining the structure of this datastore
	 */
	IDatastoreSchemaVersion getSchema();

	/**
	 * Executes a query and returns the results of it in a cursor
	 *
	 * @param query query to execute
	 * @return result cursor
	 */
	ICursor execute(IQuery query);

	/**
	 * @return the query manager
	 */
	IQueryManager getQueryManager();

	/**
	 * The query runner used to actually run the queries.
	 */
	IQueryRunner getQueryRunner();

}
