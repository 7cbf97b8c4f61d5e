package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.store.Types;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Base of the aggregation functions: a plugin value keyed by the name of the function.
 */
public abstract class AAggregationFunction extends PluginValue implements IAggregationFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 *
	 * @param key the plugin key of the function
	 */
	protected AAggregationFunction(String key) {
		super(key);
	}

	/**
	 * @param inputDataType a type the function cannot aggregate
	 * @return the exception to throw for that type
	 */
	protected IllegalArgumentException unsupportedInputDataType(int inputDataType) {
		// The exception is returned rather than thrown so that callers can write "throw
		// unsupportedInputDataType(type)" and the compiler sees that branch end. The message names
		// both the type and the function key.
		return new IllegalArgumentException("Unsupported input data type " + Types.toString(inputDataType) + " for the " + key() + " aggregation function.");
	}

}
