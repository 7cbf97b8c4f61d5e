package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalMultiVersion;

/**
 * Base class of the multi-version objects written through transactions. Writes go to the ongoing
 * transaction over the shared base; a commit publishes a new most recent version at the epoch of the
 * commit, a rollback discards the transaction and leaves the most recent version as it was.
 *
 * @param <Base> the base type, shared by the versions and the transactions
 * @param <Transaction> the transaction type
 * @param <Version> the version type
 */
public abstract class ATransactionalMultiVersion<Base, Transaction extends ITransaction, Version extends ABasedVersion<Version, Base, Transaction>>
		extends AMultiVersion<Version> implements ITransactionalMultiVersion {

	/** The base shared by the versions and the transactions */
	protected final Base base;

	/** The ongoing transaction, <code>null</code> if there is none */
	protected volatile Transaction transaction;

	/**
	 * Creates the multi-version with an initial version at the initial epoch.
	 *
	 * @param base the base
	 */
	public ATransactionalMultiVersion(Base base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Creates the multi-version with an initial version at the given epoch, which becomes the oldest
	 * version of the base.
	 *
	 * @param base the base
	 * @param epoch the epoch of the initial version
	 */
	public ATransactionalMultiVersion(Base base, IEpoch epoch) {
		// The fields are assigned first, with no version yet, so the base is set before
		// createVersion runs.
		this(base, null, null);
		final Version initialVersion = createVersion(epoch, null);
		// The initial version is registered as the oldest one before it is published as the most
		// recent one.
		initialVersion.markAsOldestVersion();
		setLatest(initialVersion);
	}

	/**
	 * Creates the multi-version with the given most recent version and ongoing transaction.
	 *
	 * @param base the base
	 * @param latest the most recent version, may be <code>null</code> and set later
	 * @param transaction the ongoing transaction, may be <code>null</code>
	 */
	public ATransactionalMultiVersion(Base base, Version latest, Transaction transaction) {
		this.base = base;
		this.latest = latest;
		this.transaction = transaction;
	}

	/**
	 * @return a new, empty, transaction over the base
	 */
	protected abstract Transaction createNewTransaction();

	/**
	 * Creates the version holding the state of the base at the given epoch.
	 *
	 * @param epoch the epoch of the version
	 * @param transaction the committed transaction, <code>null</code> for an initial version
	 * @return the new version
	 */
	protected abstract Version createVersion(IEpoch epoch, Transaction transaction);

	@Override
	public Transaction getTransaction() {
		return transaction;
	}

	@Override
	public Transaction getOrCreateTransaction() {
		// Double-checked: the volatile read skips the lock once a transaction exists. The second
		// read under the lock keeps two racing callers from each creating a transaction, so both
		// get the same one.
		Transaction t = transaction;
		if (t == null) {
			synchronized (this) {
				t = transaction;
				if (t == null) {
					t = createNewTransaction();
					transaction = t;
				}
			}
		}
		return t;
	}

	/**
	 * Commits the ongoing transaction and publishes the new most recent version at the given epoch.
	 * Without an ongoing transaction, the new version holds the same data as the previous one.
	 *
	 * @throws IllegalStateException if the most recent version is already at this epoch or a later one
	 */
	@Override
	public Version commit(IEpoch epoch) {
		final Version previous = latest;
		// The check runs before anything else, so a refused commit leaves the transaction and the
		// most recent version untouched.
		checkCommitEpoch(previous, epoch);
		// Without an ongoing transaction, an empty one is created for this commit only and never
		// stored in the field.
		final Transaction t = transaction != null ? transaction : createNewTransaction();
		beforeTransactionPrepareCommit(t, epoch);
		t.prepareCommit(epoch);
		final Version newVersion = createVersion(epoch, t);
		// The previous version is linked to the new one before the base changes
		if (previous != null) {
			previous.markObsolete(newVersion, t);
		}
		// The transaction is cleared and the new version published only after this commit returns.
		// If it throws, the previous version stays the most recent one and the transaction stays
		// ongoing.
		t.commit(epoch);
		afterTransactionCommit(newVersion);
		return newVersion;
	}

	/**
	 * Refuses a commit at an epoch that is not after the one of the most recent version, which
	 * means that another commit came first.
	 *
	 * @param previous the most recent version
	 * @param epoch the epoch of the commit
	 */
	protected void checkCommitEpoch(Version previous, IEpoch epoch) {
		// Epoch ids must strictly increase. With the most recent version at 5, a commit at 4 or 5
		// throws and one at 6 goes on.
		if (previous != null && epoch.getId() <= previous.getEpochId()) {
			throw new IllegalStateException("Cannot commit " + this + " at epoch " + epoch.getId()
					+ ", its most recent version is at epoch " + previous.getEpochId() + ".");
		}
	}

	/**
	 * Called before the transaction prepares its commit.
	 *
	 * @param transaction the transaction to commit
	 * @param epoch the epoch of the commit
	 */
	protected void beforeTransactionPrepareCommit(Transaction transaction, IEpoch epoch) {
		// Nothing to do by default
	}

	/**
	 * Called once the transaction is committed: ends the transaction and publishes the new version.
	 *
	 * @param newLatest the new most recent version
	 */
	protected void afterTransactionCommit(Version newLatest) {
		// Cleared so that the next getOrCreateTransaction starts a new transaction rather than
		// reusing the committed one.
		this.transaction = null;
		setLatest(newLatest);
	}

	@Override
	public void rollback() {
		// Read once into a local, so the check and the rollback use the same transaction. Without
		// an ongoing transaction, nothing happens.
		final Transaction t = transaction;
		if (t != null) {
			t.rollback();
			this.transaction = null;
		}
	}

}
