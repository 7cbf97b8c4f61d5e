package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IVersion;

/**
 * Base class of the multi-version objects: holds the most recent version, which readers take
 * while writers prepare the next one.
 *
 * @param <Version> the version type
 */
public abstract class AMultiVersion<Version extends IVersion> implements IMultiVersion {

	/** The most recent version */
	protected volatile Version latest;

	@Override
	public Version getMostRecentVersion() {
		return latest;
	}

	/**
	 * Publishes a new most recent version.
	 *
	 * @param latest the new most recent version
	 */
	protected void setLatest(Version latest) {
		// A reader that sees this new reference also sees every write made to the version before
		// this volatile assignment.
		this.latest = latest;
	}

}
