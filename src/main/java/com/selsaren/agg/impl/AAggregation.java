package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationFunction;

/**
 * Base of the aggregations: keeps the identifier, the function and the data types.
 *
 * @param <F> the type of the aggregation function
 */
public abstract class AAggregation<F extends IAggregationFunction> implements IAggregation {

	/** The identifier of this aggregation */
	protected final String id;

	/** The function that created this aggregation */
	protected final F aggFun;

	/** The type of the source values */
	protected final int sourceDataType;

	/** The type of the aggregates */
	protected final int aggregatedDataType;

	/**
	 * Constructor for an aggregation whose aggregates have the type of the source values.
	 *
	 * @param id the identifier of this aggregation
	 * @param aggFun the function
	 * @param sourceDataType the type of the source values
	 */
	protected AAggregation(String id, F aggFun, int sourceDataType) {
		// The aggregates keep the type of the source values, so both type fields end up holding
		// the same value.
		this(id, aggFun, sourceDataType, sourceDataType);
	}

	/**
	 * Constructor
	 *
	 * @param id the identifier of this aggregation
	 * @param aggFun the function
	 * @param sourceDataType the type of the source values
	 * @param aggregatedDataType the type of the aggregates
	 */
	protected AAggregation(String id, F aggFun, int sourceDataType, int aggregatedDataType) {
		// These fields are final and set only here. Nothing checks the types against the function;
		// a function reports a type it cannot handle through its own exception.
		this.id = id;
		this.aggFun = aggFun;
		this.sourceDataType = sourceDataType;
		this.aggregatedDataType = aggregatedDataType;
	}

}
