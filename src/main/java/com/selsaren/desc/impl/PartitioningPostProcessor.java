package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.part.impl.PartitioningParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

/**
 * Replaces the partitioning description of the submitted store, or multiple
 * stores with the given descriptions.
 */
public class PartitioningPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {
	/** Name of the store to apply */
	protected final String store;
	/** Partitioning */
	protected final String partitioning;
	
	/** Partitionings to apply */
	protected final Map<String, String> partitionings;

	/**
	 * Constructor
	 * @param store Name of the store to apply
	 * @param partitioning Partitioning
	 */
	public PartitioningPostProcessor(String store, String partitioning) {
		this.store = store;
		this.partitioning = partitioning;
		this.partitionings = null;
	}

	/**
	 * Constructor
	 * @param partitionings Mapping from store names to partitioning 
	 */
	public PartitioningPostProcessor(Map<String, String> partitionings) {
		this.store = null;
		this.partitioning = null;
		this.partitionings = partitionings;
	}

	/**
	 * The map, when given, takes priority over the single store and partitioning pair; either way
	 * only the partitioning of the matching store changes.
	 */
	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		final Collection<IStoreDescription> storeDescriptions = new LinkedList<>();
		final Map<String, String> remaining = this.partitionings == null ? null : new HashMap<>(this.partitionings);
		for (final IStoreDescription originalStore : original.getStoreDescriptions()) {
			if (this.partitionings != null) {
				if (this.partitionings.containsKey(originalStore.getName())) {
					// Removing the entry both fetches the partitioning and marks the store as
					// seen, so leftovers can be reported below; a copy is used so the caller's
					// map stays intact.
					final String partitioning = remaining.remove(originalStore.getName());
					storeDescriptions.add(new StoreDescription(originalStore.getName(),
							originalStore.getKeyFields(),
							originalStore.getFields(),
							originalStore.getStorageType(),
							PartitioningParser.parsePartitioning(partitioning),
							originalStore.getOptimizationDescriptions(),
							originalStore.updateOnlyIfDifferent(),
							originalStore.getChunkSize(),
							originalStore.getDuplicateKeyWithinTransaction(),
							originalStore.getRemoveUnknownKeyBehavior(),
							originalStore.getProperties(),
							originalStore.getNumaSelector(),
							originalStore.shouldCompressIndexes()));
				} else {
					storeDescriptions.add(originalStore);
				}
			} else {
				if (Objects.equals(this.store, originalStore.getName())) {
					storeDescriptions.add(new StoreDescription(originalStore.getName(),
							originalStore.getKeyFields(),
							originalStore.getFields(),
							originalStore.getStorageType(),
							PartitioningParser.parsePartitioning(this.partitioning),
							originalStore.getOptimizationDescriptions(),
							originalStore.updateOnlyIfDifferent(),
							originalStore.getChunkSize(),
							originalStore.getDuplicateKeyWithinTransaction(),
							originalStore.getRemoveUnknownKeyBehavior(),
							originalStore.getProperties(),
							originalStore.getNumaSelector(),
							originalStore.shouldCompressIndexes()));
				} else {
					storeDescriptions.add(originalStore);
				}
			}
		}
		// Leftover entries name stores that are not in the schema, which is treated as a
		// configuration error.
		if (remaining != null && !remaining.isEmpty()) {
			throw new ConfigurationException("Some partitioning descriptions refer to stores that do not exist: "
					+ remaining, "Remove the erroneous partitioning description from the post processor");
		}
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}
}
