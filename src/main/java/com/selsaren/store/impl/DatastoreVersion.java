package com.selsaren.store.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.impl.QueryManager;

/**
 * Basic {@link IDatastoreVersion} implementation based on {@link ISquashableDatastoreSchemaVersion} and
 * an {@link IQueryManager}.
 *
 */
public class DatastoreVersion implements IDatastoreVersion {

	/** Underlying versions of schema/locations/dictionaries */
	protected final ISquashableDatastoreSchemaVersion schema;

	/** The query manager used to run queries on this version */
	protected final IQueryManager queryManager;

	/**
	 * Constructor
	 *
	 * @param schema the underlying schema
	 */
	public DatastoreVersion(final ISquashableDatastoreSchemaVersion schema) {
		// With this constructor, the query manager is built over the same schema version, so
		// queries see only that version.
		this(schema, new QueryManager(schema));
	}

	/**
	 * Constructor
	 *
	 * @param schema the underlying schema
	 * @param queryManager the underlying queryManager
	 */
	public DatastoreVersion(final ISquashableDatastoreSchemaVersion schema, final QueryManager queryManager) {
		this.schema = schema;
		this.queryManager = queryManager;
	}

	@Override
	public ISquashableDatastoreSchemaVersion getSchema() {
		return this.schema;
	}

	@Override
	public IQueryRunner getQueryRunner() {
		return this.queryManager;
	}

	@Override
	public IQueryManager getQueryManager() {
		return this.queryManager;
	}

	/**
	 * The epoch is always taken from the schema, so this version and its schema cannot disagree.
	 */
	@Override
	public long getEpochId() {
		return schema.getEpochId();
	}

	@Override
	public IEpoch getEpoch() {
		return schema.getEpoch();
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName())
				.append('@').append(getEpochId());
		// The branch name is shown only when it is not the master branch, e.g.
		// "DatastoreVersion@12[b1] 4711".
		if (!IEpoch.MASTER_BRANCH_NAME.equals(getEpoch().getBranch())) {
			b.append('[').append(getEpoch().getBranch()).append(']');
		}
		b.append(" ").append(hashCode());
		return b.toString();
	}

	@Override
	public ICursor execute(IQuery query) {
		return getQueryRunner().forQuery(query).run();
	}
}
