package com.selsaren.concurrent.impl;

import com.syvirel.fwk.QuartetRuntimeException;

import java.util.concurrent.RecursiveTask;

/**
 * Runs a {@link BoundedTask} in a fork/join pool: the range is halved until it is no larger than
 * the threshold, each piece is computed once, and the results are merged in index order.
 *
 * @param <T> the type of the result
 */
public class RecursiveBoundedTask<T> extends RecursiveTask<T> {

	private static final long serialVersionUID = 1L;

	/** The task to run */
	protected final BoundedTask<T> task;

	/** First index of the range, included */
	protected final int from;

	/** Last index of the range, excluded */
	protected final int to;

	/**
	 * Creates the task computing the result of the whole range.
	 *
	 * @param task the task to run
	 */
	public RecursiveBoundedTask(BoundedTask<T> task) {
		this(task, 0, task.getSize());
	}

	/**
	 * Creates the task computing the result of [from, to).
	 *
	 * @param task the task to run
	 * @param from first index, included
	 * @param to last index, excluded
	 */
	protected RecursiveBoundedTask(BoundedTask<T> task, int from, int to) {
		this.task = task;
		this.from = from;
		this.to = to;
	}

	@Override
	protected T compute() {
		// As in RecursiveBoundedAction, a threshold below 1 is treated as 1, and an empty range is
		// computed once as execute(0, 0).
		if (to - from > Math.max(1, task.getThreshold())) {
			final int mid = (from + to) >>> 1;
			final RecursiveBoundedTask<T> left = new RecursiveBoundedTask<>(task, from, mid);
			// The left half is forked while this thread computes the right half itself, then joins
			// the left.
			left.fork();
			final T right = new RecursiveBoundedTask<>(task, mid, to).compute();
			// Passing left before right keeps merge in index order, so merge need not be
			// commutative.
			return task.merge(left.join(), right);
		}
		try {
			return task.execute(from, to);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// compute cannot throw checked exceptions, so they are wrapped; runtime exceptions
			// pass through unchanged.
			throw new QuartetRuntimeException(e);
		}
	}

}
