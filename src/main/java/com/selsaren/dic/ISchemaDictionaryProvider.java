package com.selsaren.dic;

import com.selsaren.store.record.impl.Records;

/**
 * Provides access to dictionaries by various methods.
 * A Provider has concurrent {@link ISchemaDictionaryProvider#getDictionary} calls as a precondition.
 *
 */
public interface ISchemaDictionaryProvider {

	/**
	 * Read or create dictionary for a field based on positions in schemaDescription
	 *
	 * @param storeIndex
	 * @param fieldIndex
	 * @return The dictionary.
	 */
	IDictionary<Object> getDictionary(int storeIndex, int fieldIndex);

	/**
	 * Read or create dictionary for a field based on names in schemaDescription
	 *
	 * @param storeName
	 * @param fieldName
	 * @return The dictionary.
	 */
	IDictionary<Object> getDictionary(String storeName, String fieldName);

	/**
	 * Returns an object that provides dictionaries for all fields in storeName
	 *
	 * @param storeName
	 * @return the dictionary provider
	 */
	Records.IDictionaryProvider getStoreDictionaries(String storeName);

	/**
	 * Returns an object that provides dictionaries for all fields in storeName
	 *
	 * @param storeIndex
	 * @return the dictionary provider
	 */
	Records.IDictionaryProvider getStoreDictionaries(int storeIndex);

}
