/*
 * Declares two factory steps. createStoreFormat builds an IStoreFormat from an id, a description
 * and a dictionary manager. createStore takes such a format, so one must exist first, along with
 * the dictionary, index, epoch, partitioning and thread-pool collaborators, and returns a
 * multi-version store.
 */
package com.selsaren.store;

import com.selsaren.desc.IStoreDescription;
import com.selsaren.index.IIndexManager;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.store.part.IPartitioning;

import java.util.Map;

/**
 * Factory responsible of {@link IStore} instantiations.
 */
public interface IStoreFactory {

	IStoreFormat createStoreFormat(int storeFormatId,
			IStoreDescription storeDesc,
			IDictionaryManager dictionaryManager);

	IMultiVersionStore createStore(int storeId,
			IStoreFormat storeFormat,
			Map<String, String> plugins,
			IStoreDescription description,
			IDictionaryManager dictionaryManager,
			IIndexManager indexManager,
			IAdvancedEpochManager concurrentEpochManager,
			IPartitioning partitioning,
			IPartitionThreadPoolFactory partitionThreadPoolFactory);

}
