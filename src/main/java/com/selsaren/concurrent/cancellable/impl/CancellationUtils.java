package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.InterruptedTaskException;

/**
 * Gives the code run by a cancellable task access to the interruptor of that task, so that long
 * loops can stop once the task is cancelled or another task of the same work has failed.
 */
public class CancellationUtils {

	/**
	 * The interruptor used outside any cancellable task: it only watches the interrupt flag of the
	 * current thread.
	 */
	protected static final IInterruptor THREAD_INTERRUPTOR = () -> {
		// isInterrupted leaves the flag set, so later checks and blocking calls on this thread
		// still see it.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedTaskException("Thread has been interrupted: " + Thread.currentThread().getName());
		}
	};

	/** The interruptor of the cancellable task running on each thread */
	protected static final ThreadLocal<IInterruptor> CURRENT = new ThreadLocal<>();

	/**
	 * @return the interruptor of the cancellable task running on the current thread, or one that
	 *         watches the thread's interrupt flag outside any such task; never null
	 */
	public static IInterruptor getCurrentInterruptor() {
		final IInterruptor interruptor = CURRENT.get();
		return interruptor != null ? interruptor : THREAD_INTERRUPTOR;
	}

	/**
	 * Throws {@link InterruptedTaskException} if the task running on the current thread has been
	 * cancelled or interrupted.
	 *
	 * @throws InterruptedTaskException if the current task was interrupted
	 */
	public static void checkCurrentInterruption() throws InterruptedTaskException {
		getCurrentInterruptor().checkInterruption();
	}

	/**
	 * Makes the given interruptor the current one of this thread.
	 *
	 * @param interruptor the interruptor of the task starting on this thread
	 * @return the previous one (null if none), to give back to {@link #restore(IInterruptor)}
	 */
	static IInterruptor enter(IInterruptor interruptor) {
		// Calls to enter and restore must be paired in a try/finally. A thread may run one task
		// inside another, for example while joining, and the outer task's interruptor must be
		// current again afterwards.
		final IInterruptor previous = CURRENT.get();
		CURRENT.set(interruptor);
		return previous;
	}

	/**
	 * Puts back the interruptor that was current before {@link #enter(IInterruptor)}.
	 *
	 * @param previous the value returned by enter
	 */
	static void restore(IInterruptor previous) {
		if (previous == null) {
			// Removing rather than setting null leaves no entry in the pool thread's ThreadLocal
			// map.
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}

}
