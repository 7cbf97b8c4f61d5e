package com.selsaren.multiversion;

import com.selsaren.multiversion.impl.AVersion;

/**
 * Generic class representing a multi-version version built on top of a base.
 *
 * @param <Version> The version type.
 * @param <Base> the base version type
 * @param <Transaction> the transaction class
 */
public abstract class ABasedVersion<Version extends AVersion, Base, Transaction> extends AVersion {

	/** The base version */
	protected final Base base;

	/**
	 * Constructor
	 * @param epoch the epoch of the version
	 * @param base the base to attach to the version
	 */
	public ABasedVersion(IEpoch epoch, Base base) {
		// The epoch goes to AVersion before the base is checked, so a null base fails only after
		// the superclass constructor has run.
		super(epoch);
		// Fails fast so getBase never returns null and subclasses need no null checks of their
		// own.
		if(null == base){
			throw new NullPointerException("The base cannot be null");
		}
		this.base = base;
	}

	/**
	 * @return the base
	 */
	public Base getBase() {
		// Returns the instance held since construction; the field is final, so a version never
		// changes its base.
		return base;
	}

	/**
	 * Call when the version is no longer the head.
	 * @param newVersion
	 * @param transaction
	 */
	public void markObsolete(Version newVersion, Transaction transaction) {
		// Does nothing by default.
	}

	/**
	 * Called when the version is the oldest in a version manager.
	 */
	public void markAsOldestVersion() {
		// Does nothing by default.
	}
}
