package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.POJOColumnCalculator;
import com.selsaren.msg.impl.POJOTuplizer;
import com.selsaren.store.IDatastore;

import java.util.List;

/**
 * Factory of message channels that send POJOs to the main datastore.
 *
 *
 */
public class POJOMessageChannelFactory extends ASimpleMessageChannelFactory<String, Object>  {

	/**
	 * Constructor
	 * @param source the source where the factory can listen
	 * @param datastore the datastore it should update/insert into
	 */
	public POJOMessageChannelFactory(ISource<String, Object> source, IDatastore datastore) {
		// The source is handed to the base factory along with the datastore.
		super(source, datastore);
	}

	/**
	 * Constructor
	 * @param datastore the datastore the factory targets when inserting messages to the datastore 
	 */
	public POJOMessageChannelFactory(IDatastore datastore) {
		// No source is given here, so the base factory receives null for it.
		super(null, datastore);
	}

	/**
	 * The raw cast lets a POJOTuplizer be returned where ITranslator<Object, Object[], Object> is
	 * expected.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ITranslator<Object, Object[], Object> createTranslator(List<IColumnCalculator<Object>> columnCalculators) {
		// Each new translator gets the column calculators passed in by the base factory.
		final POJOTuplizer pojoTuplizer = new POJOTuplizer();
		pojoTuplizer.setColumnCalculators(columnCalculators);
		return (ITranslator) pojoTuplizer;
	}

	/**
	 * The raw cast lets a POJOColumnCalculator be returned as IColumnCalculator<Object>.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected IColumnCalculator<Object> getDefaultColumnCalculator(String columnName) {
		// The default calculator for a column is looked up by that column's name.
		return (IColumnCalculator) new POJOColumnCalculator(columnName);
	}

}
