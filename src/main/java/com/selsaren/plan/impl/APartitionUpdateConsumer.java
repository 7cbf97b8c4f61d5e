package com.selsaren.plan.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.util.impl.AAsyncConsumer;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract Process extension for partition publication.<br/>
 * Manages publication of added, removed, updated facts and contains a reference to the array being published.
 */
public abstract class APartitionUpdateConsumer<T> extends AAsyncConsumer<T> {

	/** Completer to use. */
	protected final CountedCompleter<?> completer;

	/** Partition update to consume. */
	protected final IStorePartitionUpdate targetPartitionUpdate;

	/** Partition to update for the operation currently being consumed by this process. */
	protected final IMultiVersionStorePartition targetPartition;

	/**
	 * Constructor.
	 *
	 * @param completer to call when the publication has completed (successfully or otherwise)
	 * @param targetPartitionUpdate to publish into
	 */
	public APartitionUpdateConsumer(CountedCompleter<?> completer, IStorePartitionUpdate targetPartitionUpdate) {
		// Consumes a partition update asynchronously and reports to the given completer.
		super();

		this.completer = completer;
		// The target partition is read once here and decides which pool runs forked tasks.
		this.targetPartition = targetPartitionUpdate.getPartition();
		this.targetPartitionUpdate = targetPartitionUpdate;
	}

	@Override
	public void onCompletion() {
		// Success is signalled through tryComplete so the parent completer counts this consumer as
		// done.
		completer.tryComplete();
	}

	@Override
	public void onExceptionalCompletion(Throwable e) {
		// A failure completes the whole completer exceptionally rather than being swallowed.
		completer.completeExceptionally(e);
	}

	@Override
	protected void forkOrSubmitTask(ForkJoinTask<?> task) {
		// Tasks are submitted to the partition transaction pool, not forked in the current pool,
		// so work stays in that partition's pool.
		this.targetPartition.getMixedWorkloadPool().getTransactionPool().submit(task);
	}
}
