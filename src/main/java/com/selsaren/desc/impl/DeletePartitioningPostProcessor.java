/*
 * Rebuilds every store description with the same settings except partitioning, which is dropped,
 * and returns a schema with those stores and the original references.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionPostProcessor;
import com.selsaren.desc.IStoreDescription;

import java.util.Collection;
import java.util.LinkedList;

/**
 * {@link IDatastoreSchemaDescriptionPostProcessor} which removes all partitioning in the post-processed schema
 */
public class DeletePartitioningPostProcessor implements IDatastoreSchemaDescriptionPostProcessor {

	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {
		Collection<IStoreDescription> storeDescriptions = new LinkedList<IStoreDescription>();
		for (IStoreDescription originalStore : original.getStoreDescriptions()) {
			// Passing null as the partitioning is what removes it; every other property, including
			// the index compression flag, is carried over from the original store.
			storeDescriptions.add(new StoreDescription(originalStore.getName(),
					originalStore.getKeyFields(),
					originalStore.getFields(),
					originalStore.getStorageType(),
					null, // Remove all partitioning
					originalStore.getOptimizationDescriptions(),
					originalStore.updateOnlyIfDifferent(),
					originalStore.getChunkSize(),
					originalStore.getDuplicateKeyWithinTransaction(),
					originalStore.getRemoveUnknownKeyBehavior(),
					originalStore.getProperties(),
                    originalStore.getNumaSelector(),
                    originalStore.shouldCompressIndexes()));
		}

		// References are passed through untouched, and DatastoreSchemaDescription turns a null
		// collection into an empty list.
		return new DatastoreSchemaDescription(storeDescriptions, original.getReferenceDescriptions());
	}

}
