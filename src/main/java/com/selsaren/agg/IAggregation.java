package com.selsaren.agg;

import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;

/**
 * An aggregation of one field of a given type, created by an {@link IAggregationFunction}. It binds
 * arrays of source values, or of aggregates already computed, to an array of aggregates.
 */
public interface IAggregation {

	/**
	 * Binds source values to aggregates.
	 *
	 * @param source the array of source values
	 * @param destination the array of aggregates, as created by
	 *        {@link IAggregationFunction#createAggregateChunk}
	 * @return the binding
	 */
	IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination);

	/**
	 * Binds aggregates already computed to aggregates.
	 *
	 * @param source the array of aggregates to fold
	 * @param destination the array of aggregates, as created by
	 *        {@link IAggregationFunction#createAggregateChunk}
	 * @return the binding
	 */
	IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination);

}
