package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.IVersion;

/**
 * Base class of the multi-version objects that keep their data in another, delegate,
 * multi-version: each version and transaction wraps a version or a transaction of the delegate and
 * reads it in its own way. The delegate does the versioning work: a commit commits the delegate and
 * wraps its new version, a rollback rolls the delegate back.
 *
 * @param <S> the read interface of the versions and transactions
 * @param <T> the transaction type
 * @param <VI> the version interface
 * @param <V> the version type
 * @param <DT> the transaction type of the delegate
 * @param <DV> the version type of the delegate
 */
public abstract class ADelegateMultiVersion<S, T extends ITransaction, VI extends IVersion, V extends VI, DT extends ITransaction, DV extends IVersion>
		extends AMultiVersion<V> implements ITransactionalMultiVersion {

	/** The multi-version holding the data */
	protected final ITransactionalMultiVersion delegate;

	/** The ongoing transaction, <code>null</code> if there is none */
	protected volatile T transaction;

	/**
	 * Creates the multi-version, whose most recent version wraps the one of the delegate.
	 *
	 * @param delegate the multi-version holding the data
	 */
	@SuppressWarnings("unchecked")
	public ADelegateMultiVersion(ITransactionalMultiVersion delegate) {
		this.delegate = delegate;
		// The abstract createVersion is called from this constructor, so it runs before any
		// subclass field is assigned.
		this.latest = createVersion((DV) delegate.getMostRecentVersion());
	}

	/**
	 * @return the multi-version holding the data
	 */
	public ITransactionalMultiVersion getDelegate() {
		return delegate;
	}

	/**
	 * Wraps a version of the delegate.
	 *
	 * @param delegateVersion the version of the delegate
	 * @return the version
	 */
	protected abstract V createVersion(DV delegateVersion);

	/**
	 * Wraps a transaction of the delegate.
	 *
	 * @param delegateTransaction the transaction of the delegate
	 * @return the transaction
	 */
	protected abstract T createNewTransaction(DT delegateTransaction);

	@Override
	public T getTransaction() {
		return transaction;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getOrCreateTransaction() {
		// Double-checked locking. The volatile field publishes the transaction to other threads,
		// and the lock ensures only one delegate transaction is requested and wrapped per
		// transaction.
		T t = transaction;
		if (t == null) {
			synchronized (this) {
				t = transaction;
				if (t == null) {
					t = createNewTransaction((DT) delegate.getOrCreateTransaction());
					transaction = t;
				}
			}
		}
		return t;
	}

	/**
	 * Commits the delegate and publishes the version wrapping its new version.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public VI commit(IEpoch epoch) {
		// The delegate commits first. If that throws, the transaction and the latest version stay
		// as they were.
		final V newVersion = createVersion((DV) delegate.commit(epoch));
		// The transaction is cleared before the new version is published.
		this.transaction = null;
		setLatest(newVersion);
		return newVersion;
	}

	@Override
	public void rollback() {
		// The wrapper is dropped only after the delegate rollback returns. If that throws, the
		// transaction is kept.
		delegate.rollback();
		this.transaction = null;
	}

	/**
	 * A version wrapping a version of the delegate.
	 */
	public abstract class ADelegateVersion implements IVersion {

		/** The version of the delegate */
		protected final DV delegateVersion;

		/**
		 * Constructor
		 *
		 * @param delegateVersion the version of the delegate
		 */
		public ADelegateVersion(DV delegateVersion) {
			this.delegateVersion = delegateVersion;
		}

		/**
		 * @return the version of the delegate
		 */
		public DV getDelegateVersion() {
			return delegateVersion;
		}

		@Override
		public IEpoch getEpoch() {
			// Epochs always come from the delegate version, so a wrapper and the version it wraps
			// never disagree on the epoch.
			return delegateVersion.getEpoch();
		}

		@Override
		public long getEpochId() {
			return delegateVersion.getEpochId();
		}
	}

	/**
	 * A transaction that passes its commit steps on to a transaction of the delegate.
	 */
	public class PlainDelegateTransaction implements ITransaction {

		/** The transaction of the delegate */
		protected final DT delegateTransaction;

		/**
		 * Constructor
		 *
		 * @param delegateTransaction the transaction of the delegate
		 */
		public PlainDelegateTransaction(DT delegateTransaction) {
			this.delegateTransaction = delegateTransaction;
		}

		@Override
		public boolean isEmpty() {
			return delegateTransaction.isEmpty();
		}

		@Override
		public void prepareCommit(IEpoch epoch) {
			delegateTransaction.prepareCommit(epoch);
		}

		@Override
		public void commit(IEpoch epoch) {
			delegateTransaction.commit(epoch);
		}

		@Override
		public void rollback() {
			delegateTransaction.rollback();
		}
	}

}
