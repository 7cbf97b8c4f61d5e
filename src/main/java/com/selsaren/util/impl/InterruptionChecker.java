package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.util.InterruptedTaskException;

/**
 * Handle interruption for tasks. Allow to customize interruption checking by
 * using {@link InterruptionUtil#setChecker(InterruptionChecker)}.
 */
public class InterruptionChecker {

	/**
	 * Throws {@link InterruptedTaskException} if the current thread has been
	 * interrupted (using {@link Thread#interrupt()}) or cancelled.
	 *
	 * @throws InterruptedTaskException if the current thread has been interrupted
	 * @see CancellationUtils#checkCurrentInterruption()
	 * @see CancellableCountedCompleter
	 */
	public void checkInterruption() throws InterruptedTaskException {
		// Checks the cancellation of the current task
		CancellationUtils.checkCurrentInterruption();

		// isInterrupted does not clear the interrupt flag, so later checks throw again.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedTaskException("Thread has been interrupted: " + Thread.currentThread().getName());
		}
	}

	/**
	 * Throws {@link InterruptedTaskException} if the current thread has been
	 * interrupted or cancelled. The specified <code>name</code> is not used by
	 * this implementation.
	 *
	 * @param name the name of the action before interruption checking.
	 * @throws InterruptedTaskException if the current thread has been interrupted
	 * @see CancellationUtils#checkCurrentInterruption()
	 * @see CancellableCountedCompleter
	 */
	public void checkInterruption(String name) throws InterruptedTaskException {
		this.checkInterruption();
	}

	/**
	 * Throws {@link InterruptedTaskException} if the current thread has been
	 * interrupted (using {@link Thread#interrupt()}) or cancelled.
	 * <p>
	 * There is a periode modulo defined by the parameter so that
	 * {@link #checkInterruption()} will be called only once in
	 * every <code>modulo</code> executions for a single thread.
	 * <p>
	 * In time critical code where tasks can not be split enough, it can be useful
	 * to use this to improve performance
	 *
	 * @param modulo number of execution before a check is actually done
	 * @throws InterruptedTaskException if the current thread has been interrupted
	 * @see CancellationUtils#checkCurrentInterruption()
	 * @see CancellableCountedCompleter
	 */
	@Deprecated
	public void checkInterruption(int modulo) throws InterruptedTaskException {
		InterruptionCount counter = InterruptionChecker.countCheckInterruptions.get();
		// Counts per thread, so threads do not interfere; e.g. modulo 100 checks on calls 0, 100,
		// 200. A modulo of 0 throws ArithmeticException.
		if (counter.count++ % modulo == 0) {
			this.checkInterruption();
		}
	}

	/*
	 * Legacy code for modulo checking
	 */

	/** @see #checkInterruption(int) */
	protected static final ThreadLocal<InterruptionCount> countCheckInterruptions = new ThreadLocal<InterruptionCount>() {
		@Override
		public InterruptionCount initialValue() {
			return new InterruptionCount();
		}
	};

	/**
	 * Basic counter
	 */
	static class InterruptionCount {
		/** Number of checks requested by the thread */
		int count = 0;

	}
}
