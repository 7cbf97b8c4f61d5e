package com.selsaren.store;

import com.selsaren.multiversion.IVersion;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReferenceVersion;

import java.util.List;

/**
 * Versioned view of a whole store, typed over IStorePartitionVersion, adding a maximum size and
 * linking against multi-version references.
 */
public interface IStoreVersion extends IStore<IStoreVersion, IStorePartitionVersion>, IVersion {

	/**
	 * Get the store maximal size.
	 */
	long getMaxSize();

	void linkReferences(List<IMultiVersionReference> myReferences);

	@Override
	List<? extends IReferenceVersion> getReferences();
}
