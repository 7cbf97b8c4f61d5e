package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.ref.IMultiVersionConcreteReference;

/**
 * Reference between two stores. Since the owner of our references is indexed using a primary index,
 * you cannot use {@link SecondaryReference} or {@link NoIndexReference}
 * @see MultiVersionDirectPrimaryConcreteReference
 */
public class PrimaryReference extends AMultiVersionReference {

	/** Factory used to create the index on referencing value */
	protected final IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> ownerIndexFactory;

	/** Identifier used for the index on the owner */
	protected final int ownerIndexId;

	/**
	 * Creates a new instance.
	 * @param name Name of the reference
	 * @param owner Owner store
	 * @param target Target store
	 * @param ownerFields Field from the owner that point to the referenced.
	 * @param targetFields Fields from the target that are pointed to. We must have the same number of  elements in <code>ownerFields</code> and in <code>targetFields</code>.
	 * @param ownerIndexFactory Factory used to create the index on referencing value
	 * @param targetIndexFactory Factory used to create the index on the referenced values
	 * @param ownerIndexId Identifier used for the index on the owner
	 * @param targetIndexId Identifier used for the index on the targets
	 */
	public PrimaryReference(
			String name,
			IMultiVersionStore owner,
			IMultiVersionStore target,
			int[] ownerFields,
			int[] targetFields,
			IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> ownerIndexFactory,
			IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> targetIndexFactory,
			int ownerIndexId,
			int targetIndexId) {
		super(name, owner, target, ownerFields, targetFields, targetIndexFactory, targetIndexId);
		this.ownerIndexFactory = ownerIndexFactory;
		this.ownerIndexId = ownerIndexId;
	}

	@Override
	public IMultiVersionConcreteReference getOrCreateConcreteReference(IMultiVersionStorePartition ownerPartition,
			IMultiVersionStorePartition targetPartition, IEpoch epoch) {
		// Each call creates both indexes for the given partitions at the epoch id; the owner
		// index, used to find referencing rows, is dropped with the concrete reference.
		return new MultiVersionDirectPrimaryConcreteReference(this, ownerPartition, targetPartition,
				ownerIndexFactory.create(ownerPartition.getPartitionId(), epoch.getId()),
				targetIndexFactory.create(targetPartition.getPartitionId(), epoch.getId()),
				ownerIndexId,
				targetIndexId,
				epoch);
	}

}
