/*
 * Defines a multi-version reference whose owner side uses a secondary record index and whose
 * target side uses a primary record index. Resolving it for a pair of partitions and an epoch
 * yields a direct secondary concrete reference. That concrete reference is wired to one index from
 * each side's factory.
 */
package com.selsaren.store.ref.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.ref.IMultiVersionConcreteReference;

/**
 * Reference between multi-version stores, backed by a secondary index on the owner side.
 */
public class SecondaryReference extends AMultiVersionReference {

	/** Factory to create owner secondary indices */
	protected final IPartitionContentFactory<IMultiVersionSecondaryRecordIndex> ownerIndexFactory;
	/** Index ID for owner */
	protected final int ownerIndexId;

	/**
	 * Constructor
	 */
	public SecondaryReference(
			String name,
			IMultiVersionStore ownerStore, IMultiVersionStore targetStore,
			int[] ownerMapping, int[] targetMapping,
			IPartitionContentFactory<IMultiVersionSecondaryRecordIndex> ownerIndexFactory,
			IPartitionContentFactory<IMultiVersionPrimaryRecordIndex> targetIndexFactory,
			int ownerIndexId, int targetIndexId) {
		// The superclass keeps the target index factory and the target index id, which the method
		// below reads.
		super(name, ownerStore, targetStore, ownerMapping, targetMapping, targetIndexFactory, targetIndexId);
		this.ownerIndexFactory = ownerIndexFactory;
		this.ownerIndexId = ownerIndexId;
	}
	
	@Override
	public IMultiVersionConcreteReference getOrCreateConcreteReference(
			IMultiVersionStorePartition ownerPartition, IMultiVersionStorePartition targetPartition, IEpoch epoch) {
		// Constructs a new concrete reference on each call and does no lookup of an earlier one
		// here. Each factory receives its partition's id plus the epoch id. For example, owner
		// partition 3 at epoch 7 asks for create(3, 7).
		return new MultiVersionDirectSecondaryConcreteReference(
				this,
				ownerPartition,
				targetPartition,
				ownerIndexFactory.create(ownerPartition.getPartitionId(), epoch.getId()),
				targetIndexFactory.create(targetPartition.getPartitionId(), epoch.getId()),
				ownerIndexId,
				targetIndexId,
				epoch);
	}

}
