package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.InterruptedTaskException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * {@link IInterruptor} shared by all the tasks of one piece of work: the first exception (or
 * cancellation) of any of them interrupts the others, which then stop at their next check.
 */
public class ExceptionInterruptor implements IInterruptor {

	/** The first cause of interruption, null while the work runs normally */
	protected final AtomicReference<Throwable> cause = new AtomicReference<>();

	/**
	 * Interrupts the work; only the first cause is kept.
	 *
	 * @param cause the exception or cancellation that stops the work
	 * @return true if this call interrupted the work, false if it was already interrupted
	 */
	public boolean interrupt(Throwable cause) {
		// Only the first cause wins and later ones are dropped. A null cause leaves the work
		// running.
		return this.cause.compareAndSet(null, cause);
	}

	@Override
	public void checkInterruption() throws InterruptedTaskException {
		final Throwable t = this.cause.get();
		if (t != null) {
			// Each check throws a new exception with the first cause chained, so every stopped
			// task reports the same origin.
			throw new InterruptedTaskException("Task interrupted: " + t, t);
		}
	}

}
