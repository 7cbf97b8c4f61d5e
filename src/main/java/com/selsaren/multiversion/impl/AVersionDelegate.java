package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

/**
 * Base class of the views that wrap another version: the epoch is the one of the wrapped version.
 *
 * @param <V> the type of the wrapped version
 */
public abstract class AVersionDelegate<V extends IVersion> implements IVersion {

	/** The wrapped version */
	protected final V delegate;

	/**
	 * Constructor
	 *
	 * @param delegate the wrapped version
	 */
	public AVersionDelegate(V delegate) {
		this.delegate = delegate;
	}

	@Override
	public IEpoch getEpoch() {
		// Both epoch getters delegate, so the view always reports the epoch of the wrapped version
		// and never one of its own.
		return delegate.getEpoch();
	}

	@Override
	public long getEpochId() {
		return delegate.getEpochId();
	}

}
