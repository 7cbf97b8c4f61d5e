package com.selsaren.store;

import java.io.Externalizable;

/**
 * Formatting of a datastore description.
 */
public interface IDatastoreSchemaFormat extends Externalizable {

	/**
	 * @return number of stores
	 */
	int getStoreCount();

	/**
	 * @param storeId store identifier
	 * @return the store format by identifier
	 */
	IStoreFormat getStoreFormat(int storeId);

}
