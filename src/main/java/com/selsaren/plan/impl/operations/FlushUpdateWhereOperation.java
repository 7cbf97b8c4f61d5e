package com.selsaren.plan.impl.operations;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.TransactionType;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Implementation of the {@link ITransactionOperation} dedicated to the flush of the {@link StorePartitionUpdateWhere} of the target store.
 * 
 *
 */
public class FlushUpdateWhereOperation extends ATransactionOperation {
	/** The timer associated to this operation execution. */
	public static final String TIMER_PERFORM = "incr-updatewheretriggers";

	/**
	 * Link the timer to the schema commit.
	 */
	static {
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/** The transaction type to flush */
	protected final TransactionType transactionType;

	/**
	 * Constructor to call with either snapshot or swap transaction type to flush the partition {@link StorePartitionUpdateWhere}
	 * 
	 * @param store the updated target store
	 * @param transactionType the transaction to flush
	 */
	public FlushUpdateWhereOperation(IMultiVersionStore store, TransactionType transactionType) {
		super(TIMER_PERFORM, store);

		this.transactionType = transactionType;
	}

	@Override
	public void doPerformAsync(CountedCompleter<?> sync) {
		// The calling context uses this task as a synchronization point
		sync.addToPendingCount(1);

		// Perform two successive flushes of all partitions, the second one being the completer of the first one

		// Second flush
		FlushAllPartitionsTask secondFlush = new FlushAllPartitionsTask(sync);
		// The extra pending count keeps the second flush from completing until the first flush has
		// completed it.
		secondFlush.addToPendingCount(1);

		// First flush
		FlushAllPartitionsTask firstFlush = new FlushAllPartitionsTask(secondFlush);

		// compute only calls afterCompute, which tries to complete; the first flush completes at
		// once and runs its flush, which signals the second flush once it ends.
		firstFlush.compute();
		// The second flush releases its own pending count here; it runs its flush and signals sync
		// only after the first flush has also signalled it.
		secondFlush.compute();
	}

	/**
	 * {@link CancellableCountedCompleter} dedicated to flush the updates associated to updatewhere trigger of all partition of the current store
	 * 
	 *
	 */
	protected class FlushAllPartitionsTask extends CancellableCountedCompleter<Void> {
		/** Serial Version UID */
		private static final long serialVersionUID = 1L;

		/**
		 * {@inheritDoc}
		 * @param parent
		 */
		public FlushAllPartitionsTask(CountedCompleter<?> parent) {
			super(parent);
		}

		/** {@inheritDoc} */
		@Override
		protected void computeSafely() throws Throwable { /* Nothing to do here */ }

		@Override
		protected void afterCompute(Throwable t) {
			tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// The flush is given the parent completer, which it is meant to signal once the flush
			// ends.
			store.getOrCreateTransaction().flushStore(getCompleter());
		}
	}
}
