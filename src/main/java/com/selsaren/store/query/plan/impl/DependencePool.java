package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holder of tasks that depend on each other.
 *
 */
public class DependencePool {

	/**
	 * A task runs its child inline once every parent has finished. parentCount holds the number of
	 * parents still running.
	 */
	public static abstract class Task extends CancellableCountedCompleter<Void> {

		/**
		 * Serial ID.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The child.
		 */
		protected final Task child;

		/**
		 * Flag used for distributing the children of a node on several threads. Only the last parent will execute its
		 * child.
		 */
		protected final AtomicInteger parentCount = new AtomicInteger();

		/**
		 * Constructor.
		 * 
		 * @param completer
		 * @param child
		 */
		public Task(final CountedCompleter<?> completer, final Task child) {
			super(completer);
			this.child = child;
			if (child != null) {
				// The child's count is raised when the parent is built, so all parents must be
				// constructed before any of them finishes computing.
				child.addParent();
			}
		}

		protected void computeSafely() throws Throwable {
			doCompute();
			// Only the parent whose decrement reaches zero runs the child, on its own thread. With
			// 3 parents the count goes 3, 2, 1, 0 and the third one runs it.
			if (child != null && child.decrement()) {
				child.computeSafely();
			}
		}

		protected abstract void doCompute();

		protected void afterCompute(final Throwable t) {
			tryComplete();
		}

		protected boolean decrement() {
			return parentCount.decrementAndGet() == 0;
		}

		public void addParent() {
			parentCount.incrementAndGet();
		}

	}

}
