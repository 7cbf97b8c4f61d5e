package com.selsaren.desc;

/**
 * DSL to build an {@link IDatastoreSchemaDescription}
 */
public interface IDatastoreSchemaDescriptionBuilder {

	/**
	 * Add a store to the datastore.
	 */
	IBuildableDatastoreSchemaDescription withStore(IStoreDescription store);

	/**
	 * Only returned by withStore, so withReference and build become reachable only after at least
	 * one store is added.
	 */
	interface IBuildableDatastoreSchemaDescription extends IDatastoreSchemaDescriptionBuilder {

		/**
		 * Add a reference to (and from) stores of the datastore.
		 */
		IBuildableDatastoreSchemaDescription withReference(IReferenceDescription reference);

		/**
		 * Create an {@link IDatastoreSchemaDescription}.
		 */
		IDatastoreSchemaDescription build();

	}

}
