package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

/**
 * Base class of the versions: a version is the state of a multi-version object at one epoch.
 */
public abstract class AVersion implements IVersion {

	/** The epoch at which this version was committed */
	protected final IEpoch epoch;

	/**
	 * Constructor
	 *
	 * @param epoch the epoch of the version
	 */
	public AVersion(IEpoch epoch) {
		// The epoch is final, so a version never moves to another epoch.
		this.epoch = epoch;
	}

	@Override
	public IEpoch getEpoch() {
		return epoch;
	}

	@Override
	public long getEpochId() {
		return epoch.getId();
	}

}
