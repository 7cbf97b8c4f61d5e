package com.selsaren.concurrent.impl;

import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Action that may be forked, and also run by any thread that needs its result: the first thread
 * that reserves it runs {@link #compute()}, exactly once, and the others wait for it.
 */
public abstract class ExecJoinAction extends ForkJoinTask<Void> {

	private static final long serialVersionUID = 1L;

	/** Set by the thread that runs the action */
	protected final AtomicBoolean reserved = new AtomicBoolean();

	/**
	 * The work of the action.
	 */
	protected abstract void compute();

	/**
	 * @return true once a thread has taken the action to run it
	 */
	public boolean isReserved() {
		return this.reserved.get();
	}

	/**
	 * Runs the action in the calling thread unless another thread has already taken it. A failure
	 * is recorded in the action and thrown by {@link #join()}.
	 *
	 * @return true if this call ran the action
	 */
	public boolean tryInvoke() {
		if (!this.reserved.compareAndSet(false, true)) {
			return false;
		}
		try {
			compute();
		} catch (Throwable t) {
			// The failure is recorded rather than thrown, so both this caller and any joiner get
			// it from join.
			completeExceptionally(t);
			return true;
		}
		complete(null);
		return true;
	}

	/**
	 * Runs the action in the calling thread if no other thread has taken it, then waits for its
	 * completion.
	 */
	public void execJoin() {
		tryInvoke();
		// Waits here when another thread reserved the action and is still running it.
		join();
	}

	/**
	 * Runs the action when a pool worker takes it, unless another thread already has.
	 */
	@Override
	protected boolean exec() {
		if (!this.reserved.compareAndSet(false, true)) {
			// The thread that reserved the action completes it.
			return false;
		}
		// A failure here propagates and is recorded by ForkJoinTask.
		compute();
		return true;
	}

	@Override
	public Void getRawResult() {
		return null;
	}

	@Override
	protected void setRawResult(Void value) {
	}

}
