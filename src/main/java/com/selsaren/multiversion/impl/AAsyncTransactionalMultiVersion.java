package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IAsyncTransaction;
import com.selsaren.multiversion.IAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.IEpoch;

import java.util.concurrent.CountedCompleter;

/**
 * {@link ATransactionalMultiVersion} whose commit and rollback can also run as tasks tracked by a
 * {@link CountedCompleter}, without blocking the calling thread.
 *
 * @param <Base> the base type
 * @param <Transaction> the transaction type
 * @param <Version> the version type
 */
public abstract class AAsyncTransactionalMultiVersion<Base, Transaction extends IAsyncTransaction, Version extends ABasedVersion<Version, Base, Transaction>>
		extends ATransactionalMultiVersion<Base, Transaction, Version> implements IAsyncTransactionalMultiVersion {

	/**
	 * Creates the multi-version with an initial version at the initial epoch.
	 *
	 * @param base the base
	 */
	public AAsyncTransactionalMultiVersion(Base base) {
		super(base);
	}

	/**
	 * Prepares the commit of the transaction through the given completer, then, once all the
	 * prepared work is done, publishes the new most recent version and lets the completer go on.
	 */
	@Override
	public void asyncCommit(final CountedCompleter<?> completer, final IEpoch epoch) {
		// The latest version is read once, so the epoch check and the obsolete marking apply to
		// the same version.
		final Version previous = latest;
		checkCommitEpoch(previous, epoch);
		// With no ongoing transaction, a new one is created, so the commit still publishes a
		// version.
		final Transaction t = transaction != null ? transaction : createNewTransaction();
		beforeTransactionPrepareCommit(t, epoch);

		// Completes when every task submitted by the preparation has completed
		final CountedCompleter<Void> prepared = new CountedCompleter<Void>(completer) {
			private static final long serialVersionUID = 1L;

			@Override
			public void compute() {
				tryComplete();
			}

			@Override
			public void onCompletion(CountedCompleter<?> caller) {
				final Version newVersion = createVersion(epoch, t);
				if (previous != null) {
					previous.markObsolete(newVersion, t);
				}
				t.asyncCommit(completer, epoch);
				afterTransactionCommit(newVersion);
			}
		};
		// The extra pending count keeps the caller's completer open until onCompletion has run the
		// transaction commit and propagated to it.
		completer.addToPendingCount(1);
		t.asyncPrepareCommit(prepared, epoch);
		// This releases the pending count of prepared itself. onCompletion runs only once every
		// task the preparation added to the count is done, and it runs right here if none was
		// added.
		prepared.tryComplete();
	}

	@Override
	public void asyncRollback(CountedCompleter<?> completer) {
		final Transaction t = transaction;
		if (t != null) {
			t.asyncRollback(completer);
			this.transaction = null;
		}
	}

}
