package com.selsaren.concurrent.impl;

import com.syvirel.fwk.QuartetRuntimeException;

import java.util.concurrent.RecursiveAction;

/**
 * Runs a {@link BoundedAction} in a fork/join pool: the range is halved until it is no larger than
 * the threshold, and each piece is executed once.
 */
public class RecursiveBoundedAction extends RecursiveAction {

	private static final long serialVersionUID = 1L;

	/** The action to run */
	protected final BoundedAction action;

	/** First index of the range, included */
	protected final int from;

	/** Last index of the range, excluded */
	protected final int to;

	/**
	 * Creates the task running the action on its whole range.
	 *
	 * @param action the action to run
	 */
	public RecursiveBoundedAction(BoundedAction action) {
		this(action, 0, action.getSize());
	}

	/**
	 * Creates the task running the action on [from, to).
	 *
	 * @param action the action to run
	 * @param from first index, included
	 * @param to last index, excluded
	 */
	protected RecursiveBoundedAction(BoundedAction action, int from, int to) {
		this.action = action;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void compute() {
		// Math.max stops a threshold below 1 from splitting a one-index range forever. For
		// example, size 10 with threshold 3 gives [0,5) and [5,10), then [0,2), [2,5), [5,7) and
		// [7,10). An empty range runs execute(0, 0) once.
		if (to - from > Math.max(1, action.getThreshold())) {
			// The unsigned shift keeps the midpoint right even when from + to overflows int.
			final int mid = (from + to) >>> 1;
			invokeAll(new RecursiveBoundedAction(action, from, mid), new RecursiveBoundedAction(action, mid, to));
		} else {
			try {
				action.execute(from, to);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				// compute cannot throw checked exceptions, so they are wrapped; runtime exceptions
				// pass through unchanged.
				throw new QuartetRuntimeException(e);
			}
		}
	}

}
