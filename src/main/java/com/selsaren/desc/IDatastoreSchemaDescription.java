package com.selsaren.desc;

import java.util.Collection;

/**
 * Description of a datastore.
 */
public interface IDatastoreSchemaDescription {

	/**
	 * @return The description of each store composing the datastore.
	 */
	Collection<? extends IStoreDescription> getStoreDescriptions();

	/**
	 * @return The description of each reference composing the datastore.
	 */
	Collection<? extends IReferenceDescription> getReferenceDescriptions();

}
