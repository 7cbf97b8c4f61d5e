package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.SharedDelegateDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;

/**
 * Base class of dictionary partition factories. Gives the possibility to share one instance of those dictionaries after they were created.
 * 
 */
public abstract class APartitionDictionaryFactory extends APartitionContentFactory<IWritableDictionary<?>> implements IPartitionDictionaryFactory<IWritableDictionary<?>> {
	/** It true, then any dictionary produced is wrapped into a shared dictionary */
	protected volatile boolean isShared = false;
	/**
	 * Set by the first creation, after which sharing can no longer change.
	 */
	protected volatile boolean hasCreatedDic = false;

	/**
	 * Method to override to create the new content.
	 * 
	 * @param partitionId
	 * @return
	 */
	protected abstract IWritableDictionary<?> createNewDictionary(final int partitionId);

	@Override
	protected IWritableDictionary<?> createForNewPartition(final int partitionId, final long epoch) {
		// The flag is set before creation, so setShared fails from this point on even if creation
		// throws.
		this.hasCreatedDic = true;
		final IWritableDictionary<?> dic = this.createNewDictionary(partitionId);
		if (this.isShared) {
			// When shared, each new dictionary is wrapped in a SharedDelegateDictionary.
			return new SharedDelegateDictionary<>(dic);
		}
		return dic;
	}

	@Override
	public void setShared(final boolean isShared) {
		if (this.hasCreatedDic) {
			// Changing sharing after a dictionary exists would leave its instances inconsistent.
			throw new IllegalStateException("The factory can only be set as shared if no dictionary has been created yet.");
		}
		this.isShared = isShared;
	}
}
