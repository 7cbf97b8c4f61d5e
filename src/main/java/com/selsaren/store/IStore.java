package com.selsaren.store;

import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReference;

import java.util.List;

/**
 * Store view for some metadata.
 *
 * @see IDatastoreVersion
 */
public interface IStore<StoreType extends IStore<StoreType, StorePartitionType>, StorePartitionType> {

	/**
	 * @return descriptive information about this {@link IStore}.
	 */
	IStoreMetadata getMetadata();

	/**
	 * @return the maximum partition identifier
	 */
	int getMaxPartitionId();

	/**
	 * @return the number of partitions in the store
	 */
	int getPartitionCount();

	/**
	 * @param partitionId identifier of the partition
	 * @return the store partition for this partition identifier
	 */
	StorePartitionType getPartition(int partitionId);

	/** @return the list of references to the store. */
	List<? extends IReference<StoreType>> getReferences();

	/**
	 * @return the dictionary provider for this store.
	 */
	public Records.IDictionaryProvider getDictionaryProvider();
}
