/*
 * Query manager over one fixed schema version. Running logic comes from QueryRunner, and this
 * class adds access to the schema's epoch, per-query result dictionaries and a one-call execute
 * for compiled queries that run without parameter values.
 */
package com.selsaren.store.query.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.IDictionaryCursor;
import com.selsaren.store.query.IQueryManager;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.record.impl.Records;

public class QueryManager extends QueryRunner implements IQueryManager {
	
	/**
	 * Constructor
	 * 
	 * @param schema store schema
	 */
	public QueryManager(IDatastoreSchemaVersion schema) {
		super(schema);
	}
	
	@Override
	public IEpoch getEpoch() {
		return schema.getEpoch();
	}

	@Override
	public Records.IDictionaryProvider getResultDictionaries(IRecordQuery query) {
		// A new provider is built on each call, and it resolves dictionaries only when they are
		// asked for.
		return new QueryDictionaryProvider(query, schema);
	}

	@Override
	public IDictionaryCursor execute(ICompiledQuery query) {
		return forQuery(query).withoutParameters().run();
	}

	@Override
	public IQueryManager withQueryPlanner(IQueryPlanner queryPlanner) {
		// Returns this so that calls chain with the IQueryManager type.
		super.withQueryPlanner(queryPlanner);
		return this;
	}
}
