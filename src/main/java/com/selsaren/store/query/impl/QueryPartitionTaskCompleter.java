package com.selsaren.store.query.impl;

import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.util.impl.CompletionSync;

import java.util.concurrent.CountedCompleter;

/**
 * Completer to be used on a full query partitioned over multiple partition tasks.
 *
 */
public class QueryPartitionTaskCompleter extends CompletionSync {
	private static final long serialVersionUID = 3523017421939968506L;
	protected final IPartitionedResultAcceptor resultAcceptor;
	
	/**
	 * Creates a completer for the root task that handle the full query
	 * 
	 * @param resultAcceptor accumulator aggregating query results from all tasks
	 */
	public QueryPartitionTaskCompleter(IPartitionedResultAcceptor resultAcceptor) {
		// Root completer, with no parent; the acceptor collects results from all partition tasks.
		super();
		this.resultAcceptor = resultAcceptor;
	}
	
	/**
	 * Creates a completer for the root task that handle the full query
	 * 
	 * @param resultAcceptor accumulator aggregating query results from all tasks
	 * @param interruptor interruptor of the tasks
	 */
	public QueryPartitionTaskCompleter(IPartitionedResultAcceptor resultAcceptor, ExceptionInterruptor interruptor) {
		super(interruptor);
		this.resultAcceptor = resultAcceptor;
	}
	
	/**
	 * Creates a completer handling a part of query
	 * 
	 * @param parent parent completer
	 * @param resultAcceptor accumulator aggregating results from all tasks
	 */
	public QueryPartitionTaskCompleter(CountedCompleter<?> parent, IPartitionedResultAcceptor resultAcceptor) {
		super(parent);
		this.resultAcceptor = resultAcceptor;
	}
	
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The inherited completion runs before the acceptor is told the query is complete.
		super.onRegularCompletion(caller);
		resultAcceptor.complete();
	}
	
	/**
	 * No super call is made, so the acceptor is completed exceptionally and is never completed
	 * normally.
	 */
	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		//If exception we don't care the result is incomplete
		resultAcceptor.completeExceptionally(ex);
		//Propagate the exception to the parent completer
		return true;
	}

}
