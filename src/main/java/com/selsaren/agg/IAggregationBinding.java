package com.selsaren.agg;

/**
 * Binds an input array to an output array of aggregates: each method folds the value at a position of
 * the input into the aggregate at a position of the output.
 */
public interface IAggregationBinding {

	/**
	 * Starts the aggregate at a position of the output from a single input value.
	 *
	 * @param from the position in the input
	 * @param to the position in the output
	 */
	void copy(int from, int to);

	/**
	 * Adds an input value to the aggregate at a position of the output.
	 *
	 * @param from the position in the input
	 * @param to the position in the output
	 */
	void aggregate(int from, int to);

	/**
	 * Removes an input value from the aggregate at a position of the output.
	 *
	 * @param from the position in the input
	 * @param to the position in the output
	 */
	void disaggregate(int from, int to);

	/**
	 * Bulk form of {@link #copy(int, int)}.
	 *
	 * @param mapping pairs (from, to) flattened: from at 2i, to at 2i+1
	 * @param length the number of pairs
	 */
	void copy(int[] mapping, int length);

	/**
	 * Bulk form of {@link #aggregate(int, int)}.
	 *
	 * @param mapping pairs (from, to) flattened: from at 2i, to at 2i+1
	 * @param length the number of pairs
	 */
	void aggregate(int[] mapping, int length);

}
