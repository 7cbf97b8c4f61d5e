/*
 * Buffers items from accept in a single-consumer queue and drains them on the fork/join pool
 * through a ConsumeTask, calling process on each item. A task starts once more than BLOCK_SIZE
 * items have been counted, or when complete is called. The task field is swapped atomically
 * through an Unsafe field offset, so only one task holds it at a time. When complete is set, a
 * task that ends with an empty queue and claims the field calls onCompletion. A failure in
 * processing calls onExceptionalCompletion instead.
 */
package com.selsaren.util.impl;

import com.selsaren.concurrent.impl.SingleConsumerQueue;

import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public abstract class AAsyncConsumer<T> implements Consumer<T> {

	private static final long TASK_OFFSET;
	protected static final int BLOCK_SIZE = 1024;
	static {
		try {
			// Offset of the task field, used by compareAndSwapTask. If the lookup fails, the Error
			// thrown here stops the class from loading.
			TASK_OFFSET = UnsafeUtil.getFieldOffset(AAsyncConsumer.class, "task");
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	/** The ForkJoinTask currently handling the queue if any. */
	protected volatile ForkJoinTask<?> task;

	protected final SingleConsumerQueue<T> queue = new SingleConsumerQueue<>();

	protected final ConsumerProcedure consumerProcedure = new ConsumerProcedure();

	protected volatile boolean complete = false;
	protected final AtomicLong count = new AtomicLong(0);

	public AAsyncConsumer() {
	}

	public void complete() {
		assert !complete;
		complete = true;
		if (null == task) {
			final ForkJoinTask<?> t = new ConsumeTask();
			if (compareAndSwapTask(this, null, t)) {
				forkOrSubmitTask(t);
			}
		}

	}

	@Override
	public void accept(T item) {
		assert !complete;
		queue.offer(item);
		final long queueSize = count.incrementAndGet();

		// The size check keeps small batches from starting a task. The null check plus the swap
		// lets only one of several racing callers submit.
		if (queueSize > BLOCK_SIZE && null == task) {
			final ForkJoinTask<?> t = new ConsumeTask();
			if (compareAndSwapTask(this, null, t)) {
				forkOrSubmitTask(t);
			}
		}
	}

	protected abstract void forkOrSubmitTask(ForkJoinTask<?> task);

	protected abstract void process(T item);

	protected abstract void onCompletion();

	protected abstract void onExceptionalCompletion(Throwable cause);

	protected final class ConsumeTask extends RecursiveAction {

		private static final long serialVersionUID = 926124954773943261L;

		@Override
		protected void compute() {
			// Looping until the queue is empty picks up items offered while the field was being
			// released.
			do {
				final ForkJoinTask<?> currentTask = task;

				// A task drains only if it already owns the field or claims it from null. Tasks
				// made by accept or complete own it on their first pass; later passes must reclaim
				// it after release.
				if (currentTask == this || (currentTask == null && compareAndSwapTask(AAsyncConsumer.this, null, this))) {
					boolean fail = false;
					try {
						queue.tryConsume(consumerProcedure);
					} catch (final Throwable t) {
						fail = true;
						// stop consumption and propagates the exception.
						onExceptionalCompletion(t);
						return;
					} finally {
						if (!fail) {
							// Releasing the field after each drain lets a later accept or complete
							// start a new task. After a failure it stays set, so no further task
							// drains.
							task = null;
						}
					}
				} else {
					return;
				}
			} while (!queue.isEmpty());

			// The claimed field is never released, so later tasks fail both checks and
			// onCompletion runs at most once.
			if (complete && compareAndSwapTask(AAsyncConsumer.this, null, this)) {
				onCompletion();
			}
		}
	}

	protected static final

	boolean compareAndSwapTask(AAsyncConsumer<?> o, ForkJoinTask<?> expected, ForkJoinTask<?> updated) {
		return UnsafeUtil.compareAndSwapObject(o, TASK_OFFSET, expected, updated);
	}

	protected final class ConsumerProcedure implements SingleConsumerQueue.IConsumerProcedure<T> {

		public boolean consume(T item) {
			process(item);
			return true;
		}

		public void complete() {
			// no-op
		}
	}
}
