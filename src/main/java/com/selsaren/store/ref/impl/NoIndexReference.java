package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.ref.IMultiVersionConcreteReference;

/**
 * Reference between two stores. Since the owner of our references is not indexed,
 * you cannot use {@link PrimaryReference} or {@link SecondaryReference}.
 * A linear scan needs to be performed on the owner store to find the rows referencing a given row.
 * @see MultiVersionDirectNoIndexConcreteReference
 */
public class NoIndexReference extends AMultiVersionReference {

	/**
	 * Creates a new instance
	 * @param name Reference name
	 * @param owner The Store the owns the references
	 * @param target The Store owns the referenced
	 * @param ownerFields Field indices in the owner of the referenced (i.e owning the two firsts values of referencing row points to the same row in the referenced store)
	 * @param targetFields Index of the referenced field (note this assumes a primary index, the list of referenced value must match the fields of the target primary index)
	 * @param targetIndexFactory Factory used to create the index on referenced value.
	 * @param targetIndexId Identifier for the created index
	 */
	public NoIndexReference(String name
			, IMultiVersionStore owner
			, IMultiVersionStore target
			, int[] ownerFields
			, int[] targetFields
			, IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> targetIndexFactory
			, int targetIndexId) {
		super(name, owner, target, ownerFields, targetFields, targetIndexFactory, targetIndexId);
	}

	@Override
	public IMultiVersionConcreteReference getOrCreateConcreteReference(IMultiVersionStorePartition ownerPartition,
			IMultiVersionStorePartition targetPartition, IEpoch epoch) {
		// A fresh concrete reference is built on every call, with a new target index for the
		// target partition at this epoch; there is no owner index to create.
		return new MultiVersionDirectNoIndexConcreteReference(this, ownerPartition, targetPartition,
				targetIndexFactory.create(targetPartition.getPartitionId(), epoch.getId()), targetIndexId, epoch);
	}
}
