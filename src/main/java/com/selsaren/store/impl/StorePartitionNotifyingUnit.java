package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work unit notifying a completer once the worker of the partition has run all the units queued before
 * it.
 */
public class StorePartitionNotifyingUnit implements IStorePartitionWorkUnit {

	/** The completer to notify, null until the unit consumes one */
	protected volatile CountedCompleter<?> completer;

	/** Set to true as soon as the unit is handed over for flushing */
	protected final AtomicBoolean readyForFlush = new AtomicBoolean(false);

	@Override
	public boolean isEmpty() {
		// The unit stays empty until a completer is consumed.
		return completer == null;
	}

	@Override
	public int getImpactSize() {
		// A notification changes no record, so it has no impact.
		return 0;
	}

	@Override
	public boolean consume(Object data, WorkType type) {
		// A single completer per unit, accepted only before the unit is flushed
		if (!readyForFlush.get() && type == WorkType.Notifies && completer == null) {
			// The data must be a CountedCompleter, or the cast throws.
			completer = (CountedCompleter<?>) data;
			return true;
		}
		return false;
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate impact) {
		// Releases the pending count added when the notification was submitted
		completer.tryComplete();
	}

	@Override
	public void onWorkerException(Throwable error) {
		// The completer would otherwise wait forever for this partition
		final CountedCompleter<?> completer = this.completer;
		// The volatile field is read once into a local; a unit that never got a completer has
		// nothing to fail.
		if (completer != null) {
			completer.completeExceptionally(error);
		}
	}

	@Override
	public IStorePartitionWorkUnit forFlush() {
		// Only the first call hands the unit over for flushing
		if (readyForFlush.compareAndSet(false, true)) {
			return this;
		} else {
			return null;
		}
	}

}
