package com.selsaren.store.query;

import java.util.List;

/**
 * Interface for the queries.
 * These queries must return records inside the result set.
 *
 */
public interface IRecordQuery extends IQuery {

	/**
	 * A getLimit() value of 0 means the results are not limited.
	 */
	public static final int NO_SIZE_LIMIT = 0;

	/**
	 * Returns the name of the columns that should be returned in the result set.
	 *
	 * @return a list of field names
	 */
	public List<String> getSelectedFields();

	/**
	 * Returns the maximum number of records that should be inside the result set.
	 *
	 * @return the maximum number or 0 if there is no limit
	 */
	public int getLimit();

}
