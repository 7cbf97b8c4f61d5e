/*
 * Builds loading channels for key-value entries with String identifiers. A KeyValueTuplizer turns
 * each entry into a tuple through its column calculators, and the default calculator for a column
 * is a KeyValueColumnCalculator that knows only the column name, with no source position.
 */
package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ISource;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.impl.KeyValueTuplizer;
import com.selsaren.msg.keyvalue.impl.KeyValueColumnCalculator;
import com.selsaren.store.IDatastore;

import java.util.List;

/**
 * {@link ASimpleMessageChannelFactory} for key value source.
 */
public class KeyValueMessageChannelFactory extends ASimpleMessageChannelFactory<String, KeyValueEntry<?>> {

	/**
	 * Constructor
	 * @param source the source
	 * @param store the store.
	 */
	public KeyValueMessageChannelFactory(ISource<String, KeyValueEntry<?>> source, IDatastore store) {
		super(source, store);
	}
	
	/**
	 * Constructor with a <code>null</code> key value source. 
	 * 
	 * @param store the store.
	 */
	public KeyValueMessageChannelFactory(IDatastore store) {
		// Passes a null source to the superclass.
		super(null, store);
	}

	@Override
	protected ITranslator<KeyValueEntry<?>, Object[], KeyValueEntry<?>> createTranslator(List<IColumnCalculator<KeyValueEntry<?>>> columnCalculators) {
		KeyValueTuplizer	keyValueTuplizer = new KeyValueTuplizer ();
		keyValueTuplizer.setColumnCalculators(columnCalculators);
		// The raw cast is needed because KeyValueTuplizer is not declared with this method's
		// generic signature.
		return (ITranslator) keyValueTuplizer;
	}

	@Override
	protected IColumnCalculator<KeyValueEntry<?>> getDefaultColumnCalculator(final String columnName) {
		// Only the column name is given, so the value is found by name and not by position.
		return (IColumnCalculator) new KeyValueColumnCalculator(columnName);
	}
}
