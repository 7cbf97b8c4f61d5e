package com.selsaren.store;

import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableStorePartitionVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.impl.StorePartitionBase;
import com.selsaren.store.ref.IIncomingReferenceHolder;
import com.selsaren.store.ref.IMultiVersionConcreteReference;

import java.util.List;

/**
 * A single source of concrete records.
 */
public interface IMultiVersionStorePartition
		extends
			ITransactionalMultiVersion,
			ICompressibleMultiVersion,
			IDroppableComponent {

	/**
	 * @return the transaction associated to this partition and the current transaction
	 */
	@Override
	IStorePartitionTransaction getTransaction();

	/**
	 * @return the transaction associated to this partition and the current transaction and create it
	 *         if it does not exist already
	 */
	@Override
	IStorePartitionTransaction getOrCreateTransaction();

	/** @return the latest version of this partition. */
	@Override
	ISquashableStorePartitionVersion getMostRecentVersion();

	/**
	 * Commits the partition transaction under the epoch and returns the resulting partition
	 * version.
	 */
	@Override
	IStorePartitionVersion commit(final IEpoch epoch);

	// // // // OTHERS // // // //

	/** @return the store owning this partition. */
	IMultiVersionStore getStore();

	/** @return the identifier of this partition within its table. */
	int getPartitionId();

	/** @return the partition content. */
	IStorePartitionContent getContent();

	/** @return a list of all concrete references. */
	List<IMultiVersionConcreteReference> getConcreteReferences();

	/** Collection of references to this partition */
	IIncomingReferenceHolder getIncomingReferences();

	/** @return the pool for mixed workload tasks executed on this partition. */
	IMixedWorkloadPool getMixedWorkloadPool();

	/** @return natural data format of the rows. */
	IStoreMetadata getStoreMetadata();

	/** @return the number of rows per chunk. */
	int getChunkSize();

	/**
	 * Free all allocated resources that this {@link IMultiVersionStorePartition} allocated. All the
	 * versions of this partition should not be used after.
	 */
	Runnable destroy();
	
	/** @return the base for this {@link IMultiVersionStorePartition}. */
	public StorePartitionBase getBase();

}
