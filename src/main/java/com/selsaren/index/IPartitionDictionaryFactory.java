package com.selsaren.index;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.IPartitionContentFactory;

/**
 * Interface for dictionary partition factory, with extra methods to force sharing
 * 
 */
public interface IPartitionDictionaryFactory<T extends IWritableDictionary<?>> extends IPartitionContentFactory<T> {
	/**
	 * Calling this method on a non shared dictionary, or calling the {@link #create(int, long)} method before that, will cause an {@link IllegalStateException} to be thrown.
	 * 
	 * @param isShared
	 */
	public void setShared(boolean isShared);
}
