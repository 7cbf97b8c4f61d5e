package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Enables the compression of the indexes of all the stores in the input schema description.
 */
public class CompressIndexesPostProcessor extends ADatastoreSchemaDescriptionPostProcessor {

	/**
	 * Replaces all the store descriptions with new ones with compressed indexes
	 * 
	 * @param original
	 *            input schema
	 * 
	 * @return processed schema
	 */
	@Override
	public IDatastoreSchemaDescription process(IDatastoreSchemaDescription original) {

		// A new description is built for every store because the compression flag is fixed at
		// construction.
		final Collection<IStoreDescription> newStoreDescs = new ArrayList<>();

		for (IStoreDescription storeDesc : original.getStoreDescriptions()) {
			// Every attribute is copied unchanged except the final argument, which forces index
			// compression on whatever the store had before.
			newStoreDescs.add(new StoreDescription(storeDesc.getName(), storeDesc.getKeyFields(), storeDesc.getFields(),
					storeDesc.getStorageType(), storeDesc.getPartitioning(), storeDesc.getOptimizationDescriptions(),
					storeDesc.updateOnlyIfDifferent(), storeDesc.getChunkSize(), storeDesc.getDuplicateKeyWithinTransaction(),
					storeDesc.getRemoveUnknownKeyBehavior(), storeDesc.getProperties(), storeDesc.getNumaSelector(), true));
		}

		// References are shared with the input schema, not rebuilt.
		return new DatastoreSchemaDescription(newStoreDescs, original.getReferenceDescriptions());
	}

}
