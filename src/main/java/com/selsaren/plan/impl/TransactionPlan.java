package com.selsaren.plan.impl;

import com.selsaren.plan.ITransactionOperation;
import com.selsaren.util.impl.CompletionSync;
import com.selsaren.util.timing.impl.StopWatch;

import gnu.trove.set.TIntSet;

import java.util.List;

/**
 * Runs the plans built by a {@link TransactionPlanner}: the operations of a plan are performed one after
 * the other, each one being completed (with all the asynchronous tasks it forked) before the next one
 * starts.
 */
public class TransactionPlan {

	/**
	 * Applies the impact of a transaction on the given stores by performing each operation of the plan in
	 * turn, and waits for the last one to complete.
	 *
	 * @param plan the operations to perform, in order
	 * @param lockedStores the ids of the stores locked by the transaction; the operations bound to other
	 *        stores do nothing
	 */
	public static void applyImpact(List<ITransactionOperation> plan, TIntSet lockedStores) {
		for (ITransactionOperation operation : plan) {
			// Each operation is timed under its own name, a child of the schema commit timer
			StopWatch.get().start(operation.getName());
			// A new sync per operation, so each operation waits only for the tasks it registered
			// itself.
			try {
				final CompletionSync sync = new CompletionSync();
				operation.performAsync(sync, lockedStores);
				// Blocks until every task registered on the sync has completed, and rethrows their failure
				sync.invoke();
			} finally {
				// Stopped in finally, so the timer is closed even when the operation or one of its
				// tasks fails. The failure then ends the plan, and later operations do not run.
				StopWatch.get().stop(operation.getName());
			}
		}
	}

}
