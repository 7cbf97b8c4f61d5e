/*
 * Completer that records its creation time in nanoseconds. On regular completion it passes the
 * elapsed milliseconds to doLog after the parent's completion handling. computeSafely and
 * afterCompute throw, so a subclass must override them if either is ever run.
 */
package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;

public abstract class ATimingCompleter<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** The time when the task was created */
	protected final long startTime = System.nanoTime();

	public ATimingCompleter(CountedCompleter<?> completer) {
		super(completer);
	}

	protected void computeSafely() throws Throwable {
		throw new UnsupportedOperationException("Should not be executed");
	}

	protected void afterCompute(Throwable t) {
		throw new UnsupportedOperationException("Should not be executed");
	}

	@Override
	protected final void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The parent's handling runs first, so timing is logged only if that handling returns
		// without throwing.
		super.onRegularCompletion(caller);
		afterCompletion();
	}

	protected void afterCompletion() {
		// Example: 2,500,000 ns elapsed becomes 2 ms, since toMillis truncates.
		final long duration = System.nanoTime() - startTime;
        doLog(TimeUnit.NANOSECONDS.toMillis(duration));
	}

	protected abstract void doLog(long duration);
}
