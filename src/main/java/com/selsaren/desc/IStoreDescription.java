package com.selsaren.desc;

import com.selsaren.store.part.IPartitioningDescription;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Description of a store.
 */
public interface IStoreDescription {

	/**
	 * @return The name of the store.
	 */
	String getName();

	/**
	 * @return The list of the key field names.
	 */
	List<String> getKeyFields();

	/**
	 * @return The description of each field of the store.
	 */
	List<? extends IFieldDescription> getFields();

	/**
	 * @param fieldName A field name.
	 * @return The description of the field {@code fieldName} of this store.
	 */
	IFieldDescription getField(String fieldName);

	/**
	 * @return The type of storage (line/column oriented) of the store.
	 */
	String getStorageType();

	/**
	 * @return The description of the partitioning of the store.
	 */
	IPartitioningDescription getPartitioning();

	/**
	 * @return The chunk size of the store.
	 */
	int getChunkSize();

	/**
	 * @return The optimization descriptions of the store fields.
	 */
	Collection<IOptimizationDescription> getOptimizationDescriptions();

	/**
	 * @return Whether the store should optimize update inside transaction by not propagating the data to listeners if the records does not change.
	 */
	boolean updateOnlyIfDifferent();
	
	/**
	 * @return The listener called when a key is duplicated inside the same transaction
	 */
	IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener getDuplicateKeyWithinTransaction();
	
	/**
	 * @return The listener called when removing an unknown key
	 */
	IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyBehavior();

	/**@return A set of properties of the store*/
	Properties getProperties();

	/**@return A description of the NUMA selector usage*/
	INumaSelectorDescription getNumaSelector();

	/**
	 * Whether the internal indexes should be compressed, as requested through compressIndexes in
	 * the builder.
	 */
	boolean shouldCompressIndexes();

	/**
	 * Values accepted by the builder's withStorage; getStorageType reports the storage type as a
	 * String, not as this enum.
	 */
	static enum StorageType {
		LINE,
		COLUMN
	}
}
