package com.selsaren.util.impl;

import com.selsaren.pool.impl.QFSPools;

import java.util.Collection;
import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * Utility functions to deal with {@link ForkJoinTask}.
 */
public class ForkJoinTaskUtils {

	// Methods to replace invokeAll() when code may not be running in a
	// ForkJoinPool.
	/**
	 * invokeAll method. If running inside a ForkJoinPool, it is equivalent to
	 * invokeAll() If running outside a ForkJoinPool, the tasks are submitted to
	 * the common pool and then joined.
	 * 
	 * @param tasks the tasks to run
	 */
	public static void safeInvokeAll(Collection<? extends ForkJoinTask<?>> tasks) {
		if (tasks == null) { return; }

		// Only random-access lists are indexed directly; other collections are copied into an
		// array first.
		if (tasks instanceof RandomAccess && tasks instanceof List<?>) {
			if (ForkJoinTask.inForkJoinPool()) {
				ForkJoinTask.invokeAll(tasks);
			} else {
				// Outside a pool, invokeAll cannot be used, so all tasks are submitted first and
				// only then joined, letting them run in parallel.
				ForkJoinPool pool = QFSPools.commonPool();

				@SuppressWarnings("unchecked")
				List<? extends ForkJoinTask<?>> ts = (List<? extends ForkJoinTask<?>>) tasks;

				final int numTasks = ts.size();
				for (int t = 0; t < numTasks; ++t) {
					pool.submit(ts.get(t));
				}

				for (int t = 0; t < numTasks; ++t) {
					ts.get(t).join();
				}
			}
		} else {
			// Throws NullPointerException if the collection holds a null task.
			safeInvokeAll(tasks.toArray(new ForkJoinTask<?>[tasks.size()]));
		}
	}

	/**
	 * invokeAll method. If running inside a ForkJoinPool, it is equivalent to
	 * invokeAll() If running outside a ForkJoinPool, the tasks are submitted to
	 * the common pool and then joined.
	 * 
	 * @param tasks the tasks to run
	 */
	public static void safeInvokeAll(ForkJoinTask<?>... tasks) {
		if (tasks == null) { return; }

		if (ForkJoinTask.inForkJoinPool()) {
			ForkJoinTask.invokeAll(tasks);
		} else {
			ForkJoinPool pool = QFSPools.commonPool();

			final int numTasks = tasks.length;
			for (int t = 0; t < numTasks; ++t) {
				pool.submit(tasks[t]);
			}

			for (int t = 0; t < numTasks; ++t) {
				tasks[t].join();
			}
		}
	}

	/**
	 * Join fork join task in reverse order
	 * 
	 * @param tasks the tasks to join
	 * @param <T> the type of the tasks
	 */
	public static <T extends ForkJoinTask<?>> void joinAll(T... tasks) {
		if (null == tasks) { return; }
		// Reverse order joins the most recently forked task first, which is usually still in the
		// local work queue.
		for (int i = tasks.length - 1; i >= 0; --i) {
			tasks[i].join();
		}
	}

	/**
	 * Join fork join task in reverse order
	 * 
	 * @param tasks the tasks to join
	 * @param <T> the type of the tasks
	 */
	public static <T extends ForkJoinTask<?>> void joinAll(List<T> tasks) {
		if (null == tasks) { return; }
		final int length = tasks.size();
		for (int i = length - 1; i >= 0; --i) {
			tasks.get(i).join();
		}
	}

	/**
	 * This class provides an alternative to ForkJoinTask.invokeAll(): it invokes
	 * the given tasks one after the other.
	 */
	public static class InvokeAllSequentiallyAction extends RecursiveAction {

		private static final long serialVersionUID = 1L;

		protected final Collection<? extends ForkJoinTask<?>> tasks;

		/**
		 * Constructor
		 *
		 * @param tasks the tasks to invoke
		 */
		public InvokeAllSequentiallyAction(Collection<? extends ForkJoinTask<?>> tasks) {
			this.tasks = tasks;
		}

		@Override
		protected void compute() {
			// Each task runs to completion in the calling thread before the next starts; an
			// exception stops the remaining tasks.
			for (ForkJoinTask<?> task : this.tasks) {
				task.invoke();
			}
		}
	}

	/**
	 * This class implements a simple CountedCompleter you can instantiate with a
	 * desired pending count.
	 */
	public static class Sync extends CountedCompleter<Void> {

		private static final long serialVersionUID = 1L;

		/**
		 * Constructor
		 */
		public Sync() {
			super();
		}

		/**
		 * Constructor
		 *
		 * @param initialPendingCount the initial pending count
		 */
		public Sync(int initialPendingCount) {
			// No completer parent; tryComplete must be called initialPendingCount + 1 times before
			// the sync completes.
			super(null, initialPendingCount);
		}

		@Override
		public void compute() throws UnsupportedOperationException {
			// Meant to be completed through its pending count only, never run as a task.
			throw new UnsupportedOperationException("This completer should not do any work");
		}
	}
}
