package com.selsaren.concurrent.impl;

/**
 * Work over the index range [0, size) that can be done piecewise on sub-ranges, run in parallel
 * by a {@link RecursiveBoundedAction}.
 */
public abstract class BoundedAction {

	/** The number of indexes to process */
	protected final int size;

	/** The largest sub-range processed in one piece */
	protected final int threshold;

	/**
	 * Constructor
	 *
	 * @param size the number of indexes to process
	 * @param threshold the largest sub-range processed in one piece
	 */
	public BoundedAction(int size, int threshold) {
		// A threshold below 1 is treated as 1 by RecursiveBoundedAction. execute then runs on
		// disjoint sub-ranges from several threads at once, with each index in exactly one call.
		this.size = size;
		this.threshold = threshold;
	}

	/**
	 * @return the number of indexes to process
	 */
	public int getSize() {
		return this.size;
	}

	/**
	 * @return the largest sub-range processed in one piece
	 */
	public int getThreshold() {
		return this.threshold;
	}

	/**
	 * Processes the indexes in [from, to).
	 *
	 * @param from first index, included
	 * @param to last index, excluded
	 * @throws Exception any failure, which fails the whole action
	 */
	protected abstract void execute(int from, int to) throws Exception;

}
