/*
 * Builds JDBC loading channels whose source rows are already Object[] tuples, so the identity
 * translator passes each row through unchanged and no column calculators are made. The column
 * layout comes from the target store: getTranslator takes the translator built by the superclass
 * and gives it a map from upper-cased store field names to their positions.
 */
package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.IdentityTranslator;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.selsaren.store.IDatastore;
import com.selsaren.store.impl.StoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link AJDBCMessageChannelFactory} that uses {@link Object}[] as source records.<p/>
 * 
 */
public class ArrayJDBCMessageChannelFactory extends AJDBCMessageChannelFactory<Object[]> {
	
	/**
	 * Constructor
	 * @param source the JDBC source
	 * @param store the store.
	 */
	public ArrayJDBCMessageChannelFactory(IJDBCSource<Object[]> source, IDatastore store) {
		super(source, store);
	}
	
	@Override
	protected ITranslator<Object[], Object[], Object[]> createTranslator(List<IColumnCalculator<Object[]>> overridingColumns) {
		// The column calculators are ignored, because an identity translator copies no column
		// values.
		return (ITranslator) new IdentityTranslator();
	}

	@Override
	protected void validate(String topic, String store) {
		// column indexes are set in #getTranslator
	}
	@Override
	protected List<IColumnCalculator<Object[]>> createColumnCalculators(TopicStore topicStore) {
		return new ArrayList<IColumnCalculator<Object[]>>();
	}

	@Override
	protected IColumnCalculator<Object[]> getDefaultColumnCalculator(TopicStore topicStore, String columnName, int position) {
		throw new UnsupportedOperationException("Method not needed for this class");
	}

	@Override
	public ITranslator<Object[], Object[], Object[]> getTranslator(String topic, String storeName) {
		// The cast relies on createTranslator here returning an IdentityTranslator.
		IdentityTranslator t = (IdentityTranslator) super.getTranslator(topic, storeName);
		List<String> fields = StoreUtils.getFieldNames(getSchemaMetadata().getStoreMetadata(storeName).getStoreFormat().getRecordFormat());
		Map<String, Integer> sourceFields = new HashMap<>();
		for (int i = 0; i < fields.size(); i++) {
			// Keys are upper-cased, so lookups must use upper-case names; for example, fields [id,
			// price] give {ID=0, PRICE=1}.
			sourceFields.put(fields.get(i).toUpperCase(), i);
		}
		t.setColumnIndex(sourceFields);
		return (ITranslator) t;
	}
}
