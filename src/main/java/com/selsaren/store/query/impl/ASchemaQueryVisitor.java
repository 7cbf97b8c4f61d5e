package com.selsaren.store.query.impl;

import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.query.IQueryVisitor;

/**
 * Base implementation of a query visitor that needs access to the schema and its meta data.
 * 
 *
 * @param <RT> the type of value returned by the visitor
 */
public abstract class ASchemaQueryVisitor<RT> implements IQueryVisitor<RT> {

	/** Current schema */
	protected final IMultiVersionDatastoreSchema schema;
	
	/**
	 * Constructor
	 * @param schema the datastore schema we are running the visitor against, should not be null
	 */
	public ASchemaQueryVisitor(IMultiVersionDatastoreSchema schema) {
		// Stored without a null check. Subclasses read the schema's metadata through this field.
		this.schema = schema;
	}
	

	
}
