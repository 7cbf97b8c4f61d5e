package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ABasedVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.squash.ITransition;

/**
 * A version over a shared base that always holds the most recent data. Each version links to the
 * next one through a {@link Transition}, which carries what the next commit changed in the base:
 * an older version reads the base and undoes the changes of the transitions that follow it.
 * <p>
 * Transitions are written before the base changes (a reader that sees the new base also sees the
 * transition), and read from the oldest version towards the most recent one.
 *
 * @param <Version> the concrete version type
 * @param <Base> the base type
 * @param <Transaction> the transaction type
 */
public abstract class ATransactionalVersion<Version extends ATransactionalVersion<Version, Base, Transaction>, Base extends ITransactionalBase, Transaction extends ITransaction>
		extends ABasedVersion<Version, Base, Transaction> {

	/** The link to the next version, <code>null</code> while this version is the most recent one */
	protected volatile Transition<Version> transition;

	/**
	 * Constructor
	 *
	 * @param epoch the epoch of the version
	 * @param base the base shared by all the versions
	 */
	public ATransactionalVersion(IEpoch epoch, Base base) {
		super(epoch, base);
	}

	/**
	 * @return the transition to the next version, <code>null</code> if this version is the most recent one
	 */
	public Transition<Version> getTransition() {
		return transition;
	}

	/**
	 * Sets the transition to the next version.
	 *
	 * @param transition the transition, <code>null</code> to make this version the most recent one
	 */
	protected void setTransition(Transition<Version> transition) {
		// The field is volatile. A reader walking from an older version sees the transition, and
		// the next version it points to, as soon as it is set.
		this.transition = transition;
	}

	/**
	 * Creates the transition from this version to the given next version, committed by the given
	 * transaction. By default the transition holds no change.
	 *
	 * @param next the next version
	 * @param transaction the transaction that creates the next version
	 * @return the transition
	 */
	protected Transition<Version> createTransition(Version next, Transaction transaction) {
		// The transaction is unused by default, so this transition carries no change.
		return new Transition<>(next);
	}

	/**
	 * Links this version to the new most recent version, before the transaction changes the base.
	 */
	@Override
	public void markObsolete(Version newVersion, Transaction transaction) {
		// Set before the caller commits the transaction, so a reader that sees the committed base
		// already finds this transition.
		setTransition(createTransition(newVersion, transaction));
	}

	/**
	 * Registers this version as the oldest one of the base.
	 */
	@Override
	public void markAsOldestVersion() {
		base.setOldestVersion(this);
	}

	/**
	 * Called once the versions between the given version and this one have been squashed into this
	 * one: the given version is linked directly to this one by the given transition, or this version
	 * becomes the oldest one when there is no version before.
	 *
	 * @param versionBefore the version kept before this one, <code>null</code> if there is none
	 * @param transition the transition from the version before to this one
	 */
	protected void updateAfterSquash(Version versionBefore, Transition<Version> transition) {
		// With no version kept before, this version now starts the chain and is registered in the
		// base as the oldest one. Otherwise the kept version skips the squashed ones and links
		// straight to this one.
		if (versionBefore == null) {
			markAsOldestVersion();
		} else {
			versionBefore.setTransition(transition);
		}
	}

	/**
	 * The link from a version to the next one.
	 *
	 * @param <V> the version type
	 */
	public static class Transition<V extends IVersion> implements ITransition<V> {

		/** The next version */
		protected final V version;

		/**
		 * Constructor
		 *
		 * @param version the next version
		 */
		public Transition(V version) {
			// The field is final, so any thread that reads the transition sees the next version it
			// was built with.
			this.version = version;
		}

		@Override
		public V getVersion() {
			return version;
		}
	}

}
