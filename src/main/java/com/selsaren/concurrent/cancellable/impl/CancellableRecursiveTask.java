package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.RecursiveTask;

/**
 * Cancellable counterpart of {@link RecursiveTask}: it belongs to the work of the task which
 * created it, does not start once that work is interrupted, and makes the interruptor of that
 * work the current one while it computes, also when it runs in another pool.
 *
 * @param <V> the type of the result
 */
public abstract class CancellableRecursiveTask<V> extends CancellableForkJoinTask<V> {

	private static final long serialVersionUID = 1L;

	/** The result of the computation */
	protected V result;

	/**
	 * The main computation performed by this task.
	 *
	 * @return the result of the computation
	 */
	protected abstract V compute();

	@Override
	protected boolean executeTask() {
		// Returning true completes the task normally with this result. An exception from compute
		// propagates through exec and completes it exceptionally.
		this.result = compute();
		return true;
	}

	@Override
	public V getRawResult() {
		return this.result;
	}

	@Override
	protected void setRawResult(V value) {
		// Also reached through complete(value), which sets the result without compute running.
		this.result = value;
	}

}
