package com.selsaren.agg;

/**
 * An {@link IAggregationFunction} that computes its value from an {@link IHistory} of the
 * contributions.
 */
public interface IHistoryAggregationFunction extends IAggregationFunction {

	/**
	 * Creates an empty history.
	 *
	 * @param dataType the type of the contributed values
	 * @return the history
	 * @throws IllegalArgumentException when the type is not supported
	 */
	IHistory createHistory(int dataType);

}
