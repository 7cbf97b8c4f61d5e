package com.selsaren.store;

import com.selsaren.pool.IPartitionThreadPoolProvider;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

import java.util.List;
import java.util.Map;

/**
 * Stores the metadata of a concrete class {@link IStore} object.
 */
public interface IStoreMetadata {

	/**
	 * Numeric id of the store, as passed to IStoreFactory.createStore.
	 */
	int getId();

	String getName();

	IStoreFormat getStoreFormat();

	List<IReferenceMetadata> getReferencesMetadata();

	Map<String, String> getParserPlugins();

	IPartitioning getPartitioning();
	
	/**
	 * One list of field ordinals per primary index.
	 */
	TIntList[] getPrimaryFields();
	
	/**
	 * One list of field ordinals per secondary index.
	 */
	TIntList[] getSecondaryFields();

	/**
	 * When true, an update that carries the same values as the stored record is not applied.
	 */
	boolean updateOnlyIfDifferent();

	/**
	 * Get a provider responsible for creating the store's partition thread pool.
	 * @return see above
	 */
	IPartitionThreadPoolProvider getPartitionThreadPoolProvider();

	/**
	 * Get the selector of the Numa node for partition allocation (see {@link INumaNodeSelector}).
	 * @return see above
	 */
	INumaNodeSelector getNumaSelector();
}
