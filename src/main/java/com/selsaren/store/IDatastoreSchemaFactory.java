package com.selsaren.store;

/**
 * Produces a fresh multiversion schema on each call.
 */
public interface IDatastoreSchemaFactory {
	/**
	 * Creates a new multiversion datastore schema.
	 * @return the new datastore schema
	 */
	public IMultiVersionDatastoreSchema createDatastoreSchema();
}
