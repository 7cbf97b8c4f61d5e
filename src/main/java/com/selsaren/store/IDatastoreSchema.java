package com.selsaren.store;

import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.ref.IReference;

/**
 * A datastore schema allows to access the datastore structure.
 *
 * @param <ST> type of the stores
 * @param <RT> type of the reference of the stores
 */
public interface IDatastoreSchema<ST extends IStore<ST, ?>, RT extends IReference<ST>> {

	/**
	 * Separator used when building slash-separated paths; changing it changes every path string
	 * built with this constant.
	 */
	final String PATH_SEPARATOR = "/";

	/**
	 * @param storeId store identifier
	 * @return the store by identifier, or {@code null}
	 */
	ST getStore(int storeId);

	/**
	 * @param storeName store name
	 * @return the store with the specified name, or {@code null}
	 */
	ST getStore(String storeName);

	/**
	 * @return metadata holder
	 */
	IDatastoreSchemaMetadata getMetadata();

	/**
	 * @return the global graph of stores referencing each other
	 */
	IDirectedMultiGraph<String, ST, RT> getStoreGraph();

	/**
	 * @return dictionaries provider.
	 */
	ISchemaDictionaryProvider getDictionaries();

	/**
	 * @return the query monitor.
	 */
	IDatastoreQueryMonitor getQueryMonitor();
}
