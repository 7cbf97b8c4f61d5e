package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;

/**
 * <p>
 * Default implementation of the {@link IHeadInfo}
 * interface.
 * </p>
 *
 * @param <V> Type of version in the info.
 */
public class HeadInfo<V extends IVersion> implements IHeadInfo<V> {

	/**
	 * The head version.
	 */
	protected final V v;

	/**
	 * The parent branch.
	 */
	protected final String parentBranch;

	/**
	 * Full constructor for the head info.
	 *
	 * @param v The head version.
	 * @param parentBranch The parent branch.
	 */
	public HeadInfo(V v, String parentBranch) {
		super();
		// This is checked only when assertions are enabled; getBranch dereferences v.
		assert v != null;
		this.v = v;
		this.parentBranch = parentBranch;
	}

	@Override
	public V getVersion() {
		return this.v;
	}

	@Override
	public String getBranch() {
		// The branch is read from the version's epoch each time rather than stored.
		return this.v.getEpoch().getBranch();
	}

	@Override
	public String getParentBranch() {
		return this.parentBranch;
	}

	@Override
	public String toString() {
		return "HeadInfo [version=" + v + ", parentBranch=" + parentBranch + "]";
	}

}
