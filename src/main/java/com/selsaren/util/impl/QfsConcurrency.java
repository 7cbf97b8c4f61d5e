package com.selsaren.util.impl;

import java.util.Collection;
import java.util.concurrent.ForkJoinTask;

/**
 * Helpers on concurrent tasks.
 */
public class QfsConcurrency {

	/**
	 * Waits for all the tasks, even when some fail, then throws the first failure, the later ones
	 * added to it as suppressed.
	 *
	 * @param tasks the tasks to join
	 */
	public static void joinAll(Collection<? extends ForkJoinTask<?>> tasks) {
		Throwable failure = null;
		for (ForkJoinTask<?> task : tasks) {
			try {
				// A failed join is caught so the loop still waits for every remaining task before
				// throwing.
				task.join();
			} catch (RuntimeException | Error e) {
				if (failure == null) {
					failure = e;
				} else if (failure != e) {
					failure.addSuppressed(e);
				}
			}
		}
		// With no failure, or an empty collection, the method returns normally.
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		} else if (failure != null) {
			throw (Error) failure;
		}
	}

}
