package com.selsaren.multiversion;

import java.util.concurrent.CountedCompleter;

/**
 * Asynchronous Transaction interface, closely related to {@link ITransaction}, sharing
 * the same prepare, commit and rollback phases.
 * 
 * @see ITransaction
 */
public interface IAsyncTransaction extends ITransaction {

	/**
	 * Perform a pre-commit operation, this is an asynchronous version of
	 * {@link ITransaction#prepareCommit(IEpoch)}.
	 * 
	 * Notice the given completer has to be finished (
	 * {@link java.util.concurrent.CountedCompleter#tryComplete()}, for the
	 * transaction to proceed further. Otherwise the transaction
	 * {@link #prepareCommit(IEpoch)} might be blocked unless the completer is
	 * otherwise finished (explicitly or exceptionally), see
	 * {@link java.util.concurrent.CountedCompleter#completeExceptionally(Throwable)}.
	 * 
	 * 
	 * @see java.util.concurrent.CountedCompleter
	 */
	void asyncPrepareCommit(CountedCompleter<?> completer, IEpoch epoch);

	/**
	 * Perform a commit operation, this is an asynchronous version of
	 * {@link ITransaction#commit(IEpoch)}.
	 * 
	 * Notice the given completer has to be finished (
	 * {@link java.util.concurrent.CountedCompleter#tryComplete()}, for the
	 * transaction to return. Otherwise the transaction
	 * {@link #commit(IEpoch)} might be blocked unless the completer is
	 * otherwise finished (explicitly or exceptionally), see
	 * {@link java.util.concurrent.CountedCompleter#completeExceptionally(Throwable)}.
	 *             
	 * @see java.util.concurrent.CountedCompleter
	 */
	void asyncCommit(CountedCompleter<?> completer, IEpoch epoch);

	/**
	 * Perform a rollback operation, this is an asynchronous version of
	 * {@link ITransaction#rollback()}.
	 * 
	 * Notice the rollback is performed completely asynchronously (no blocking
	 * involved).
	 * 
	 * @see java.util.concurrent.CountedCompleter
	 */
	void asyncRollback(CountedCompleter<?> completer);

}
