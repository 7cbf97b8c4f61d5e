/*
 * Declares a single step that takes a datastore schema description and returns a schema
 * description.
 */
package com.selsaren.desc;

public interface IDatastoreSchemaDescriptionPostProcessor {

	IDatastoreSchemaDescription process(IDatastoreSchemaDescription schemaDescription);
	
}
