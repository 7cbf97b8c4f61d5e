/*
 * Resolves the dictionary for each selected field of a query result. The field's slash-separated
 * path is followed from the query's base store to the store owning the field, and the schema's
 * dictionary for that store and field index is returned. An unresolved store or field gives null.
 * Nothing is cached, so every call repeats the lookup.
 */
package com.selsaren.store.query.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.record.impl.Records;

/**
 * Dictionary provider for query results.
 *
 */
public class QueryDictionaryProvider implements Records.IDictionaryProvider {
	
	protected final IRecordQuery query;
	protected final IDatastoreSchemaVersion schema;
	
	public QueryDictionaryProvider(IRecordQuery query, IDatastoreSchemaVersion schema) {
		this.query = query;
		this.schema = schema;
	}

	@Override
	public IDictionary<?> getDictionary(int fieldIndex) {
		// fieldIndex indexes the query's selected fields, so result column i maps to the i-th
		// selected path.
		return getPathDictionary(query.getStoreName(), query.getSelectedFields().get(fieldIndex));
	}

	public IDictionary<?> getPathDictionary(String baseStore, String flatPath) {
		String[] path = flatPath.split("/");
		IStoreMetadata store = SchemaHelper.getStoreMetadata(schema.getMetadata(), baseStore, path);
		if (store == null) {
			return null;
		}

		String fieldName = SchemaHelper.getField(path);
		int fieldId = StoreUtils.getFieldIndex(store.getStoreFormat(), fieldName);
		// A field name absent from the resolved store's format yields null rather than an
		// exception.
		if (fieldId == -1) {
			return null; // not found!
		}

		return schema.getDictionaries().getDictionary(store.getId(), fieldId);
	}
	
}
