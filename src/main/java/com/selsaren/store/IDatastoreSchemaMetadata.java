package com.selsaren.store;

import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.List;

/**
 * Metadata for a complete schema.
 */
public interface IDatastoreSchemaMetadata {

	/**
	 * @return datastore schema format
	 */
	IDatastoreSchemaFormat getDatastoreSchemaFormat();

	/**
	 * @return store count
	 */
	int getStoreCount();

	/**
	 * @return store names
	 */
	List<String> getStoreNames();

	/**
	 * @param storeName store name
	 * @return store identifier by name
	 * @throws IllegalArgumentException if the store does not exist
	 */
	int getStoreId(String storeName) throws IllegalArgumentException;

	/**
	 * @param storeId    store identifier
	 * @param fieldIndex field identifier
	 * @return dictionary identifier
	 */
	int getDictionaryId(int storeId, int fieldIndex);

	/**
	 * @param storeId store identifier
	 * @return store metadata by identifier
	 */
	IStoreMetadata getStoreMetadata(int storeId);

	/**
	 * @param storeName store name
	 * @return store metadata by name
	 */
	IStoreMetadata getStoreMetadata(String storeName);

	/**
	 * @return store graph of stores referencing each other
	 */
	IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> getStoreGraph();
}
