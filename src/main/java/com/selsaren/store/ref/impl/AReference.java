package com.selsaren.store.ref.impl;

import com.selsaren.store.IStore;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.ref.IReferenceMetadata;

public abstract class AReference<StoreType extends IStore<StoreType, ?>> implements IReference<StoreType> {

	/** The owner store. */
	protected final StoreType owner;
	/** The target store. */
	protected final StoreType target;
	/** The target's index on which the reference is implemented. */
	protected final int targetIndexId;
	/** The metadata containing information such as the column ids related to the owner, target. */
	protected final IReferenceMetadata metadata;

	/**
	 * Owner and target fields pair up by position, so both arrays must have the same length.
	 */
	public AReference(String name, int[] ownerFields, int[] targetFields, int targetIndexId, StoreType owner, StoreType target) {
		// The field count check runs only after construction, and only when assertions are
		// enabled.
		this(new ReferenceMetadata(name, ownerFields, targetFields, owner.getMetadata(), target.getMetadata()), targetIndexId, owner, target);
		assert ownerFields.length == targetFields.length;
	}

	public AReference(IReferenceMetadata metadata, int targetIndexId, StoreType owner, StoreType target) {
		this.metadata = metadata;
		this.targetIndexId = targetIndexId;
		this.owner = owner;
		this.target = target;
	}

	@Override
	public IReferenceMetadata getMetadata() {
		return metadata;
	}

	@Override
	public StoreType getOwner() {
		return owner;
	}

	@Override
	public StoreType getTarget() {
		return target;
	}

	public int getTargetIndexId() {
		return targetIndexId;
	}

}
