/*
 * Creates ForkJoinPool worker threads as NamedThread instances, each named from the factory name,
 * "-worker-" and a counter kept per factory.
 */
package com.selsaren.pool.impl;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Factory of named threads
 *
 */
public class NamedWorkerThreadFactory implements ForkJoinPool.ForkJoinWorkerThreadFactory {

	protected final String name;
	/**
	 * getAndIncrement gives each new thread a distinct number even when threads are created
	 * concurrently, so the first two are "name-worker-0" and "name-worker-1".
	 */
	protected final AtomicLong threadCount;
	
	public NamedWorkerThreadFactory(String name) {
		this.name = name;
		this.threadCount = new AtomicLong();
	}
	
	@Override
	public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
		
		final String name = this.name + "-worker-" + threadCount.getAndIncrement();
		final NamedThread worker = new NamedThread(pool, name);
		return worker;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name + "]";
	}
}
