/*
 * Builds JDBC loading channels for QfsResultSetRow rows. A JDBCTuplizer turns each row into a
 * tuple through its column calculators, and the default calculator for a column is a
 * JDBCColumnParser bound to its name and position. validate checks a topic against a store by
 * comparing two name-to-position maps, one for the JDBC source's fields and one for the store's
 * record format.
 */
package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.JDBCTuplizer;
import com.selsaren.msg.impl.QfsResultSetRow;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.selsaren.msg.jdbc.impl.JDBCColumnParser;
import com.selsaren.store.IDatastore;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * {@link JDBCMessageChannelFactory} for {@link QfsResultSetRow}.
 *
 */
public class JDBCMessageChannelFactory extends AJDBCMessageChannelFactory<QfsResultSetRow> {

	/** No entry value  */
	protected static final int NO_ENTRY_VALUE = -1;

	/**
	 * Constructor
	 * @param source the JDBC source
	 * @param store the store.
	 */
	public JDBCMessageChannelFactory(IJDBCSource<QfsResultSetRow> source, IDatastore store) {
		super(source, store);
	}

	@Override
	protected ITranslator<QfsResultSetRow, Object[], QfsResultSetRow> createTranslator(List<IColumnCalculator<QfsResultSetRow>> columnCalculators) {
		JDBCTuplizer jdbcTuplizer = new JDBCTuplizer();
		// Sets the column calculators
		jdbcTuplizer.setColumnCalculators(columnCalculators);
		// The raw cast is needed because JDBCTuplizer is not declared with this method's generic
		// signature.
		return (ITranslator) jdbcTuplizer;
	}

	@Override
	protected void validate(String topic, String store) {
		LinkedHashMap<String, Integer> sourceFields = jdbcFields(topic);
		LinkedHashMap<String, Integer> storeFields = storeFields(getTransactionalWriter().getMetadata().getStoreMetadata(store).getStoreFormat().getRecordFormat());
		// Delegates to the inherited check that compares the source map with the store map for
		// this topic and store.
		this.validate(sourceFields, storeFields, topic, store);
	}
	
	@Override
	protected IColumnCalculator<QfsResultSetRow> getDefaultColumnCalculator(TopicStore topicStore, String columnName, int position) {
		// The position given here is where this parser reads the column's value in the row.
		return (IColumnCalculator) new JDBCColumnParser(columnName, position);
	}

	

}
