/*
 * Pairs an owner and a target store version under reference metadata and a target index id, and
 * tags the pair with the epoch it belongs to. The epoch is fixed at construction.
 */
package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.IReferenceVersion;

/**
 * Default implementation of {@link IReferenceVersion}.
 */
public class ReferenceVersion extends AReference<IStoreVersion> implements IReferenceVersion {

	/** Epoch */
	protected final IEpoch epoch;
	
	/**
	 * Constructor
	 */
	public ReferenceVersion(IReferenceMetadata metadata, int targetIndexId, IEpoch epoch, IStoreVersion owner, IStoreVersion target) {
		super(metadata, targetIndexId, owner, target);
		this.epoch = epoch;
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}
	
	@Override
	public long getEpochId() {
		// Asks the stored epoch for its id on every call rather than caching the number.
		return this.epoch.getId();
	}
	
}
