package com.selsaren.dic.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IDictionaryBank;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.Records;

import java.util.HashMap;
import java.util.Map;

/**
 * Dictionary provider implementation based on a schema and a {@link IDictionaryBank}
 * 
 */
public class SchemaDictionaryProvider implements ISchemaDictionaryProvider {

	protected final IDatastoreSchemaMetadata schema;
	protected final Map<String, Records.IDictionaryProvider> dictionariesByStore;
	protected final Records.IDictionaryProvider[] dictionariesByStoreId;

	/**
	 * Constructor.
	 * 
	 * @param schema Schema used to build this dictionary provider.
	 * @param dictionaries The dictionary bank.
	 */
	public SchemaDictionaryProvider(IDatastoreSchemaMetadata schema, IDictionaryBank dictionaries) {
		this.schema = schema;

		// Init provider maps
		var dictionariesByStore = new HashMap<String, Records.IDictionaryProvider>();
		// Indexed by store id, so ids must run from 0 to getStoreCount() - 1.
		var dictionariesByStoreId = new Records.IDictionaryProvider[schema.getStoreCount()];
		for (var storeId = 0; storeId < schema.getStoreCount(); storeId++) {
			// Store name
			var storeName = schema.getStoreNames().get(storeId);

			// One dictionary slot per field of the store's record format, in field order.
			IRecordFormat rf = schema.getStoreMetadata(storeId).getStoreFormat().getRecordFormat();

			// Fetch dictionaries
		
			var storeDics = new IDictionary<?>[rf.getFieldCount()];
			for (var fieldId = 0; fieldId < storeDics.length; fieldId++) {
				// The bank is queried per field through the schema's dictionary id, so fields
				// sharing an id receive the same dictionary.
				storeDics[fieldId] = dictionaries.getDictionary(schema.getDictionaryId(storeId, fieldId));
			}

			// Create dictionary provider view
			var storeProvider = new Records.DictionaryProviderFromArray(storeDics);
			dictionariesByStoreId[storeId] = storeProvider;
			// Both maps point to the same provider object, so lookups by name or by id agree.
			dictionariesByStore.put(storeName, storeProvider);
		}
		this.dictionariesByStore = dictionariesByStore;
		this.dictionariesByStoreId = dictionariesByStoreId;
	}

	@Override
	public IDictionary<Object> getDictionary(int storeId, int fieldId) {
		// The indexing is done at this level so an invalid id will throw array out of bounds.
		return (IDictionary<Object>) this.dictionariesByStoreId[storeId].getDictionary(fieldId);
	}

	@Override
	public IDictionary<Object> getDictionary(String storeName, String fieldName) {
		// Might throw null pointer
		var fieldId = schema.getStoreMetadata(storeName).getStoreFormat().getRecordFormat().getFieldIndex(fieldName);
		return (IDictionary<Object>) this.dictionariesByStore.get(storeName).getDictionary(fieldId);
	}

	@Override
	public Records.IDictionaryProvider getStoreDictionaries(String storeName) {
		// Returns null for an unknown store name.
		return this.dictionariesByStore.get(storeName);
	}

	@Override
	public Records.IDictionaryProvider getStoreDictionaries(int storeId) {
		// The indexing is done at this level so this will throw if the index is invalid
		return this.dictionariesByStoreId[storeId];
	}

}
