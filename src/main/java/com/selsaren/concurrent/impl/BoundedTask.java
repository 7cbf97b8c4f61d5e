package com.selsaren.concurrent.impl;

/**
 * Computation over the index range [0, getSize()) whose result is made of the results of
 * sub-ranges, run in parallel by a {@link RecursiveBoundedTask}.
 *
 * @param <T> the type of the result
 */
public abstract class BoundedTask<T> {

	/**
	 * @return the number of indexes to process
	 */
	public abstract int getSize();

	/**
	 * @return the largest sub-range computed in one piece
	 */
	public abstract int getThreshold();

	/**
	 * Computes the result of the indexes in [from, to).
	 *
	 * @param from first index, included
	 * @param to last index, excluded
	 * @return the result of that sub-range
	 * @throws Exception any failure, which fails the whole task
	 */
	public abstract T execute(int from, int to) throws Exception;

	/**
	 * Merges the results of two adjacent sub-ranges.
	 *
	 * @param left the result of the lower sub-range
	 * @param right the result of the upper sub-range
	 * @return the result of both
	 */
	public abstract T merge(T left, T right);

}
