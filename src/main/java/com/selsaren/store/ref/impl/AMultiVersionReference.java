package com.selsaren.store.ref.impl;

import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.ref.IMultiVersionReference;

/**
 * Base of the references between two multi-version stores. The target store is always reached
 * through a primary index on the target fields, that each concrete reference creates for its
 * target partition; subclasses choose how the owner rows are found.
 */
public abstract class AMultiVersionReference extends AReference<IMultiVersionStore> implements IMultiVersionReference {

	/** Factory of the index on the referenced values of each target partition */
	protected final IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> targetIndexFactory;

	/**
	 * Constructor
	 *
	 * @param name the name of the reference
	 * @param owner the store holding the references
	 * @param target the referenced store
	 * @param ownerFields the fields of the owner that point to the target
	 * @param targetFields the fields of the target they point to, as many as the owner fields
	 * @param targetIndexFactory the factory of the index on the target fields
	 * @param targetIndexId the id of that index
	 */
	public AMultiVersionReference(String name, IMultiVersionStore owner, IMultiVersionStore target, int[] ownerFields, int[] targetFields,
			IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> targetIndexFactory, int targetIndexId) {
		// The superclass takes its arguments in a different order: the field arrays and index id
		// come before owner and target. Owner and target fields are paired by position.
		super(name, ownerFields, targetFields, targetIndexId, owner, target);
		this.targetIndexFactory = targetIndexFactory;
	}

	@Override
	public String toString() {
		// The name comes from the metadata of the reference, e.g. "SomeReference r from Owner to
		// Target".
		return getClass().getSimpleName() + " " + metadata.getName() + " from " + metadata.getOwnerStoreMetadata().getName() + " to " + metadata.getTargetStoreMetadata().getName();
	}

}
