package com.selsaren.concurrent.impl;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Queue that many threads fill and that one thread at a time drains, in insertion order.
 *
 * @param <T> the type of the items
 */
public class SingleConsumerQueue<T> {

	/** The items waiting to be consumed */
	protected final ConcurrentLinkedQueue<T> items = new ConcurrentLinkedQueue<>();

	/** Set while a thread drains the queue */
	protected final AtomicBoolean consuming = new AtomicBoolean();

	/**
	 * Adds an item at the end of the queue; can be called by any thread.
	 *
	 * @param item the item, not null
	 */
	public void offer(T item) {
		this.items.offer(item);
	}

	/**
	 * @return true if no item is waiting
	 */
	public boolean isEmpty() {
		return this.items.isEmpty();
	}

	/**
	 * Gives the waiting items, in order, to the procedure until the queue is empty or the procedure
	 * asks to stop, then calls its {@link IConsumerProcedure#complete()}. Does nothing if another
	 * thread is already consuming.
	 *
	 * @param procedure the consumer of the items
	 * @return true if this thread consumed, false if another one was consuming
	 */
	public boolean tryConsume(IConsumerProcedure<T> procedure) {
		if (!this.consuming.compareAndSet(false, true)) {
			return false;
		}
		boolean stopped;
		do {
			stopped = false;
			try {
				T item;
				while ((item = this.items.poll()) != null) {
					if (!procedure.consume(item)) {
						stopped = true;
						break;
					}
				}
				// complete is called once per round, including after consume asked to stop.
				procedure.complete();
			} finally {
				// Released in finally, so an exception from consume or complete still lets another
				// thread consume later; the exception itself propagates.
				this.consuming.set(false);
			}
		} while (!stopped && !this.items.isEmpty() && this.consuming.compareAndSet(false, true));
		return true;
	}

	/**
	 * Consumer of the items of a {@link SingleConsumerQueue}.
	 *
	 * @param <T> the type of the items
	 */
	public interface IConsumerProcedure<T> {

		/**
		 * Consumes one item.
		 *
		 * @param item the item
		 * @return true to go on with the next item, false to stop
		 */
		boolean consume(T item);

		/**
		 * Called once a round of consumption ends.
		 */
		void complete();

	}

}
