package com.selsaren.store;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.monitoring.memory.IMemoryMonitored;

import java.util.Collection;

/**
 * Manager for all dictionaries of a datastore. The dictionary manager is also responsible for
 * loading dictionary contents lazily when needed (implementations are expected to be thread-safe in
 * case of lazy supply of contents)
 */
public interface IDictionaryManager extends IMemoryMonitored {

	/**
	 * Human readable name of the dictionary manager, likely used where the manager has to be
	 * named, such as memory monitoring output.
	 */
	public static final String IDENTIFIER = "Dictionary Manager";

	/**
	 * This method will create all dictionaries that are managed by this manager. However it will
	 * not preload any dictionary contents, preloading will be made when dictionaries are needed.
	 *
	 * If a mix of lazy and non lazy dictionaries is used and if it can not be guaranteed that lazy
	 * dictionaries are not used, the {@link IDictionary#ensureAllKeysAreLoaded()} method must be
	 * used prior to using the dictionary in operations that require to know whether all keys have
	 * been preloaded (reverse lookup, iterator, save, dictionary merging)
	 *
	 * This method should NOT be called manually, the datastore will do it on its own.
	 *
	 * @param storeFormats  the store formats to be used
	 * @param storeMetadata all store metadata
	 */
	void setup(Collection<? extends IStoreDescription> storeFormats, Collection<? extends IReferenceDescription> storeMetadata);

	/**
	 * @param storeName name of the store
	 * @param fieldName name of the field
	 *
	 * @return the dictionary of the given field
	 */
	IWritableDictionary<?> getFieldDictionary(String storeName, String fieldName);

	/**
	 * @param storeName   name of the store
	 * @param groupFields groups
	 *
	 * @return dictionary provider for the groups
	 */
	IPartitionDictionaryFactory<IWritableDictionary<?>> getGroupDictionaryFactory(String storeName, String[] groupFields);

}
