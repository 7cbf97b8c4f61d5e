package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.multiversion.IVersion;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.ref.IConcreteReferenceVersion;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IMultiVersionReference;

/**
 * Reference able to isolate itself for different epochs. It relies on a delegate to hold the actual implementation.
 */
public abstract class AMultiVersionConcreteReference<VersionImpl extends IConcreteReferenceVersion, DelegateTransaction extends ITransaction, DelegateVersion extends IVersion>
		implements IMultiVersionConcreteReference {

	/** The reference. */
	protected final IMultiVersionReference reference;
	/** The {@link IMultiVersionStorePartition} containing the rows referencing a row in the target partition. */
	protected final IMultiVersionStorePartition mvOwnerPartition;
	/** The {@link IMultiVersionStorePartition} targeted by the referencing rows. */
	protected volatile IMultiVersionStorePartition mvTargetPartition;

	/**
	 * Constructs the {@link AMultiVersionConcreteReference}.
	 * 
	 * @param reference
	 * @param ownerPartition
	 * @param targetPartition
	 */
	protected AMultiVersionConcreteReference(IMultiVersionReference reference, IMultiVersionStorePartition ownerPartition, IMultiVersionStorePartition targetPartition) {
		// The owner and target partitions are those of the two stores linked by the reference.
		this.reference = reference;
		this.mvOwnerPartition = ownerPartition;
		// The target partition is volatile because it can be swapped by a target update or a drop
		// rollback while readers on other threads still use this reference; owner and reference
		// never change.
		this.mvTargetPartition = targetPartition;
	}

	@Override
	public IMultiVersionReference getReference() {
		return this.reference;
	}

	@Override
	public IMultiVersionStorePartition getTargetPartition() {
		// Reads the volatile field once, so the caller may see either the old or the new target
		// during a concurrent update.
		return this.mvTargetPartition;
	}

	@Override
	public IMultiVersionStorePartition getOwnerPartition() {
		return this.mvOwnerPartition;
	}
}
