package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.BufferIntegerDictionary;

/**
 * Base factory for partition dictionaries.
 * 
 */
public class DictionaryPartitionFactory extends APartitionDictionaryFactory {
	/** Capacity of the dictionary */
	protected final int capacity;

	/**
	 * @param capacity
	 *            Capacity of the partition content. The created dictionary can contain at most {@link #capacity} records.
	 */
	public DictionaryPartitionFactory(final int capacity) {
		// Each partition gets its own dictionary sized to this capacity.
		this.capacity = capacity;

	}

	/**
	 * Method to override to create the new content.
	 * 
	 * @param partitionId
	 * @return
	 */
	@Override
	protected IWritableDictionary<?> createNewDictionary(final int partitionId) {
		// partitionId does not affect the result; every partition gets an identical fresh
		// dictionary.
		return new BufferIntegerDictionary(this.capacity);
	}

}
