package com.selsaren.pool.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Forkjoin pool implementation which prevents resubmissions of tasks within
 * itself.
 * 
 */
public class QfsThreadPool extends ForkJoinPool{
	
	public QfsThreadPool(int parallelism, ForkJoinWorkerThreadFactory factory, Thread.UncaughtExceptionHandler handler, boolean asyncMode)
	{
		super(parallelism, factory, handler, asyncMode);
	}
	
	@Override
	public <T> ForkJoinTask<T> submit(Callable<T> task) {
		checkResubmission();
		return super.submit(task);
	}

	@Override
	public <T> ForkJoinTask<T> submit(ForkJoinTask<T> task) {
		checkResubmission();
		return super.submit(task);
	}

	@Override
	public <T> ForkJoinTask<T> submit(Runnable task, T result) {
		checkResubmission();
		return super.submit(task, result);
	}

	@Override
	public ForkJoinTask<?> submit(Runnable task) {
		checkResubmission();
		return super.submit(task);
	}

	/**
	 * To be added as a prefix to any {@link QfsThreadPool} methods that are
	 * inherited from {@link ForkJoinPool} and are non-fork methods to avoid
	 * unsafe resubmissions within itself.
	 * 
	 * Notice that resubmission within another {@link QfsThreadPool} is allowed.
	 */
	void checkResubmission()
	{
		// Only submissions made from inside this same pool are rejected; external threads and
		// other pools may still submit.
		if(inForkJoinPool(this))
		{
			throw new IllegalStateException(
					"A fork/join task is not allowed to resubmit tasks into its parent fork/join pool. "
							+ "It should instead be forked within that pool.");
		}
	}

	public static boolean inForkJoinPool(ForkJoinPool pool)
	{
		// ForkJoinTask.getPool() returns null outside any ForkJoinPool worker thread, so this is
		// false there.
		return pool == ForkJoinTask.getPool();
	}
}
