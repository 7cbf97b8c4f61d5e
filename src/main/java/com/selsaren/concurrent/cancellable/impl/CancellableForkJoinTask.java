package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.ForkJoinTask;

/**
 * {@link ForkJoinTask} that belongs to the work of the task which created it: it takes the
 * interruptor current at its creation, does not start once that work is interrupted, and makes
 * that interruptor the current one while it runs.
 *
 * @param <V> the type of the result
 */
public abstract class CancellableForkJoinTask<V> extends ForkJoinTask<V> {

	private static final long serialVersionUID = 1L;

	/** The interruptor of the work this task belongs to */
	protected final IInterruptor interruptor = CancellationUtils.getCurrentInterruptor();

	/**
	 * The work of the task.
	 *
	 * @return true if the task completed normally
	 */
	protected abstract boolean executeTask();

	/**
	 * Final so that no subclass can run its work without entering and then restoring the
	 * interruptor.
	 */
	@Override
	protected final boolean exec() {
		// The interruptor was captured in the thread that created the task, not in the thread
		// running it. A failure of the check or of executeTask is recorded by ForkJoinTask.
		final IInterruptor previous = CancellationUtils.enter(this.interruptor);
		try {
			this.interruptor.checkInterruption();
			return executeTask();
		} finally {
			CancellationUtils.restore(previous);
		}
	}

}
