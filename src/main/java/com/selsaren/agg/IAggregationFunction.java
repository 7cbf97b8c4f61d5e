package com.selsaren.agg;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.syvirel.fwk.types.IPluginValue;

/**
 * An aggregation function (SUM, MAX, COUNT...), registered as a plugin value under its key.
 */
public interface IAggregationFunction extends IPluginValue {

	/**
	 * Creates the aggregation of a field.
	 *
	 * @param id the identifier of the aggregation
	 * @param inputDataType the type of the aggregated values, see com.selsaren.store.Types
	 * @return the aggregation
	 */
	IAggregation createAggregation(String id, int inputDataType);

	/**
	 * Allocates a chunk able to hold the aggregates of values of a type.
	 *
	 * @param inputDataType the type of the aggregated values
	 * @param chunkSize the number of aggregates
	 * @param isTransient whether the chunk comes from the transient allocator
	 * @param allocationSettings the settings of vector allocation
	 * @return the chunk
	 */
	IChunk<?> createAggregateChunk(int inputDataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings);

}
