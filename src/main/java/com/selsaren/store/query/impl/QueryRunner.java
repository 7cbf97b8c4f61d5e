package com.selsaren.store.query.impl;

import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IStoreVersion;

/**
 * Simple read-only query runner based on a static {@link IDatastoreSchemaVersion}.
 *
 */
public class QueryRunner extends AQueryRunner<IDatastoreSchemaVersion> {
	/**
	 * Constructor
	 * 
	 * @param schema schema version on which queries operate
	 */
	public QueryRunner(IDatastoreSchemaVersion schema) {
		super(schema);
	}
	
	@Override
	protected IStoreVersion getStore(String storeName) {
		return schema.getStore(storeName);
	}
	
	@Override
	protected QueryRunner spawn() {
		// The new runner reads the same schema version.
		return new QueryRunner(schema);
	}
	
	/**
	 * Read-only over a fixed version, so there is nothing to flush.
	 */
	@Override
	protected void flush() {
		// Nothing to flush
	}
}
