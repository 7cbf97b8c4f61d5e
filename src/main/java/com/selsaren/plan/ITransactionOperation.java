package com.selsaren.plan;

import gnu.trove.set.TIntSet;

import java.util.concurrent.CountedCompleter;

/**
 * Operation to perform in the context of one or several transactions.
 * <p>
 * WARNING: because of the way the {@link ITransactionPlan} works, it is important to make sure that all operations that receive the same selection id cannot happen at the
 * same time. Otherwise, conflicts can occur in the different structures (e.g. if one operation deletes an entry while the other one tries to read it).
 * <p>
 * 
 * 
 */
public interface ITransactionOperation {

	/**
	 * (Asynchronously) performs the operation described by this object and calls the given
	 * completer upon completion. Execution should happen inside the mixed workload pools of the
	 * relevant stores (typically, those defining the partitions in <code>partitionIds</code> -
	 * unless the operation is global in nature and spans all stores, in which case it should
	 * also take care of executing on the broadcast pool, or the local pool). Implementations
	 * should call
	 * {@link CountedCompleter#completeExceptionally(Throwable) completer.completeExceptionally}
	 * upon exceptional completion, {@link CountedCompleter#tryComplete() completer.tryComplete}
	 * after successful completion, and pass the <code>completer</code> to any sub-task they
	 * might fork.
	 *
	 * @param completer you should call {@link CountedCompleter#tryComplete()} on completion,
	 *      and {@link CountedCompleter#completeExceptionally(Throwable) completeExceptionally}
	 *      in case of failure. You should also pass this object to any subtasks that you
	 *      create, in order to comply with structured concurrency (e.g. subtasks execute
	 *      inside the relevant ForkJoinPool workers).
	 * @param partitionIds this is an optional field; if present, it indicates the list of
	 *      partitions that the operation targets
	 */
	void performAsync(CountedCompleter<?> completer, TIntSet partitionIds);

	/**
	 * Returns the name of this operation. This is only used for debug and log messages.
	 * 
	 * @return the name of this operation. This is only used for debug and log messages.
	 */
	String getName();
}
