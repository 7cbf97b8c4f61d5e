package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.INumaSelectorDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.store.ConfigurationException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

/**
 * Replaces the NUMA node selector description of the submitted store, or multiple stores with the
 * given descriptions.
 */
public class NumaSelectorPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {
	/** Name of the store to apply */
	protected final String store;
	/** Description of the NUMA node selector */
	protected final INumaSelectorDescription numaNodeSelectorDescription;

	/** NUMA node selector descriptions to apply, by store name */
	protected final Map<String, INumaSelectorDescription> numaNodeSelectorDescs;

	/**
	 * Constructor
	 * 
	 * @param storeName    Name of the store to apply
	 * @param nNumaNodeSelectorDescription Description of the NUMA node selector
	 */
	public NumaSelectorPostProcessor(String storeName, INumaSelectorDescription nNumaNodeSelectorDescription) {
		this.store = storeName;
		this.numaNodeSelectorDescription = nNumaNodeSelectorDescription;
		this.numaNodeSelectorDescs = null;
	}

	/**
	 * Constructor
	 * 
	 * @param storeToSelectorDescriptionMap Mapping from store names to NUMA node selector descriptions
	 */
	public NumaSelectorPostProcessor(Map<String, INumaSelectorDescription> storeToSelectorDescriptionMap) {
		this.store = null;
		this.numaNodeSelectorDescription = null;
		this.numaNodeSelectorDescs = storeToSelectorDescriptionMap;
	}

	/**
	 * Runs in one of two modes: the map, if given, wins; otherwise only the single named store is
	 * changed.
	 */
	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		final Collection<IStoreDescription> storeDescriptions = new LinkedList<>();
		final Map<String, INumaSelectorDescription> remaining = this.numaNodeSelectorDescs == null ? null
				: new HashMap<>(this.numaNodeSelectorDescs);
		for (final IStoreDescription originalStore : original.getStoreDescriptions()) {
			// Entries are removed from a copy of the map as stores match, so the given map is left
			// intact and a second process on the same instance sees all entries.
			if (this.numaNodeSelectorDescs != null) {
				if (this.numaNodeSelectorDescs.containsKey(originalStore.getName())) {
					storeDescriptions.add(new StoreDescription(originalStore.getName(),
							originalStore.getKeyFields(),
							originalStore.getFields(),
							originalStore.getStorageType(),
							originalStore.getPartitioning(),
							originalStore.getOptimizationDescriptions(),
							originalStore.updateOnlyIfDifferent(),
							originalStore.getChunkSize(),
							originalStore.getDuplicateKeyWithinTransaction(),
							originalStore.getRemoveUnknownKeyBehavior(),
							originalStore.getProperties(),
							remaining.remove(originalStore.getName()),
							originalStore.shouldCompressIndexes()));
				} else {
					storeDescriptions.add(originalStore);
				}
			} else {
				// Objects.equals lets a null store name match nothing rather than throw.
				if (Objects.equals(this.store, originalStore.getName())) {
					storeDescriptions.add(new StoreDescription(originalStore.getName(),
							originalStore.getKeyFields(),
							originalStore.getFields(),
	                    		originalStore.getStorageType(),
							originalStore.getPartitioning(),
							originalStore.getOptimizationDescriptions(),
							originalStore.updateOnlyIfDifferent(),
							originalStore.getChunkSize(),
							originalStore.getDuplicateKeyWithinTransaction(),
							originalStore.getRemoveUnknownKeyBehavior(),
							originalStore.getProperties(),
							this.numaNodeSelectorDescription,
							originalStore.shouldCompressIndexes()));
				} else {
					storeDescriptions.add(originalStore);
				}
			}
		}
		// Anything left in the map named a store absent from the schema; this is reported after
		// all stores are visited, so no partial description is returned.
		if (remaining != null && !remaining.isEmpty()) {
			throw new ConfigurationException("Some partitioning descriptions refer to stores that do not exist: "
					+ remaining, "Remove the erroneous partitioning description from the post processor");
		}
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}

}
