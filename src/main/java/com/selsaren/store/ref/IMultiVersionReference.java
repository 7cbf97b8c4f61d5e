package com.selsaren.store.ref;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;

/**
 * Represents a reference from a owner store [Partition/Field} to a target store
 * [Partition/Index]. It is an immutable object that contains the metadata for
 * the relation and which method to create consistent object to follow it.
 */
public interface IMultiVersionReference extends IReference<IMultiVersionStore> {

	/**
	 * Gets or allocates the concrete reference that can be used to follow the relation between
	 * the two given partitions.
	 * 
	 * @param targetPartition The partition that is referenced by the reference.
	 * @param ownerPartition The partition that is referencing the target partition.
	 * @param epoch the epoch. This will be used to retrieve the version that is relevant for it.
	 * @return The concrete reference that holds the state of the reference between the two given partitions,
	 * for the given epoch.
	 */
	public IMultiVersionConcreteReference getOrCreateConcreteReference(final IMultiVersionStorePartition targetPartition, final IMultiVersionStorePartition ownerPartition, final IEpoch epoch);
	
	/**
	 * @return Get the target index's ID
	 */
	public int getTargetIndexId();
}
