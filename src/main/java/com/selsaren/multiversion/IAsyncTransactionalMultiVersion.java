package com.selsaren.multiversion;

import java.util.concurrent.CountedCompleter;

/**
 * {@link ITransactionalMultiVersion} extension intended for implementing
 * structures with complex asynchronous transactional behavior.
 * 
 * @see ITransactionalMultiVersion
 * @see IAsyncTransaction
 */
public interface IAsyncTransactionalMultiVersion extends ITransactionalMultiVersion {

	/**
	 * Purely asynchronous commit: The commit behavior is event-based and do not
	 * use any threading for the commit.
	 * <p>
	 * Notice the given completer has to be finished (
	 * {@link java.util.concurrent.CountedCompleter#tryComplete()}, for the
	 * transaction to return. Otherwise the transaction
	 * {@link #commit(IEpoch)} might be blocked unless the completer is
	 * otherwise finished (explicitly or exceptionally), see
	 * {@link java.util.concurrent.CountedCompleter#completeExceptionally(Throwable)}.
	 * 
	 * @param completer to track the end merge
	 * @param epoch
	 *            the epoch of the commit
	 * 
	 * @see java.util.concurrent.CountedCompleter
	 * @see IMultiVersionOperations#commit(IEpoch)
	 */
	public void asyncCommit(CountedCompleter<?> completer, IEpoch epoch);

	/**
	 * Purely asynchronous rollback: The rollback behavior is event-based and do
	 * not use any threading for the rollback.
	 * 
	 * @param completer
	 *            to track the end of the rollback.
	 * 
	 * @see java.util.concurrent.CountedCompleter
	 * @see IMultiVersionOperations#rollback()
	 */
	public void asyncRollback(CountedCompleter<?> completer);
}
