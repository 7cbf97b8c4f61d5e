package com.selsaren.desc.impl;

import com.selsaren.desc.IFieldDescription;
import com.selsaren.desc.INumaSelectorDescription;
import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.IStoreDescriptionBuilder;
import com.selsaren.store.part.IPartitioningDescription;

import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Immutable description of a store, as built by {@link StoreDescriptionBuilder} and rebuilt by the
 * schema description post processors.
 */
public class StoreDescription implements IStoreDescription {

	/** Name of the store */
	protected final String name;

	/** Names of the key fields */
	protected final List<String> keyFields;

	/** Fields, in record order */
	protected final List<? extends IFieldDescription> fields;

	/** Storage type, the name of a {@link IStoreDescription.StorageType} */
	protected final String storageType;

	/** Partitioning, or null */
	protected final IPartitioningDescription partitioning;

	/** Indexes and dictionaries */
	protected final Collection<IOptimizationDescription> optimizations;

	/** Whether updates that change nothing are skipped */
	protected final boolean updateOnlyIfDifferent;

	/** Size of the chunks */
	protected final int chunkSize;

	/** Listener of duplicate keys within a transaction, null to stay silent */
	protected final IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction;

	/** Listener of the removals of unknown keys, null to stay silent */
	protected final IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKey;

	/** Free properties of the store */
	protected final Properties properties;

	/** Selection of the NUMA node of each partition */
	protected final INumaSelectorDescription numaSelector;

	/** Whether the indexes are compressed */
	protected final boolean compressIndexes;

	/**
	 * Constructor
	 *
	 * @param name the name of the store
	 * @param keyFields the names of the key fields
	 * @param fields the fields, in record order
	 * @param storageType the name of the storage type
	 * @param partitioning the partitioning, or null
	 * @param optimizations the indexes and dictionaries
	 * @param updateOnlyIfDifferent whether updates that change nothing are skipped
	 * @param chunkSize the size of the chunks
	 * @param duplicateKeyWithinTransaction the listener of duplicate keys within a transaction
	 * @param removeUnknownKey the listener of the removals of unknown keys
	 * @param properties the free properties
	 * @param numaSelector the NUMA node selection
	 * @param compressIndexes whether the indexes are compressed
	 */
	public StoreDescription(String name, List<String> keyFields, List<? extends IFieldDescription> fields, String storageType,
			IPartitioningDescription partitioning, Collection<IOptimizationDescription> optimizations, boolean updateOnlyIfDifferent,
			int chunkSize, IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener duplicateKeyWithinTransaction,
			IStoreDescriptionBuilder.IRemoveUnknownKeyListener removeUnknownKey, Properties properties, INumaSelectorDescription numaSelector,
			boolean compressIndexes) {
		// The lists, collection and properties are kept as passed, not copied, so a caller that
		// changes them afterwards changes this description too. No argument is checked here.
		this.name = name;
		this.keyFields = keyFields;
		this.fields = fields;
		this.storageType = storageType;
		this.partitioning = partitioning;
		this.optimizations = optimizations;
		this.updateOnlyIfDifferent = updateOnlyIfDifferent;
		this.chunkSize = chunkSize;
		this.duplicateKeyWithinTransaction = duplicateKeyWithinTransaction;
		this.removeUnknownKey = removeUnknownKey;
		this.properties = properties;
		this.numaSelector = numaSelector;
		this.compressIndexes = compressIndexes;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getKeyFields() {
		return keyFields;
	}

	@Override
	public List<? extends IFieldDescription> getFields() {
		return fields;
	}

	/**
	 * @return the field of this name, or null
	 */
	@Override
	public IFieldDescription getField(String fieldName) {
		// Linear scan in record order: with two fields of the same name the first one wins, and a
		// name that matches no field gives null.
		for (IFieldDescription field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public String getStorageType() {
		return storageType;
	}

	@Override
	public IPartitioningDescription getPartitioning() {
		return partitioning;
	}

	@Override
	public int getChunkSize() {
		return chunkSize;
	}

	@Override
	public Collection<IOptimizationDescription> getOptimizationDescriptions() {
		// Returned as stored, as are the key fields, the fields and the properties, so changes
		// made through them reach this description.
		return optimizations;
	}

	@Override
	public boolean updateOnlyIfDifferent() {
		return updateOnlyIfDifferent;
	}

	@Override
	public IStoreDescriptionBuilder.IDuplicateKeyWithinTransactionListener getDuplicateKeyWithinTransaction() {
		return duplicateKeyWithinTransaction;
	}

	@Override
	public IStoreDescriptionBuilder.IRemoveUnknownKeyListener getRemoveUnknownKeyBehavior() {
		return removeUnknownKey;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public INumaSelectorDescription getNumaSelector() {
		return numaSelector;
	}

	@Override
	public boolean shouldCompressIndexes() {
		return compressIndexes;
	}

	@Override
	public String toString() {
		// Only the name, the fields and the key fields appear, each list in its own toString form,
		// e.g. "Store S <fields>, key [id]" for a store S keyed on id.
		return "Store " + name + " " + fields + ", key " + keyFields;
	}

}
