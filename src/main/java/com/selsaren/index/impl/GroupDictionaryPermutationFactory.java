package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.AFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayPermutationDictionary;
import com.selsaren.dic.impl.SharedDelegateDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dictionary factory that wraps the dictionaries of another factory to return their values in a permuted order.
 * 
 */
public class GroupDictionaryPermutationFactory extends APartitionDictionaryFactory {
	private static final Logger LOGGER = Logger.getLogger(GroupDictionaryPermutationFactory.class.getName());
	/** Underlying dictionary factory */
	protected final IPartitionDictionaryFactory<IWritableDictionary<?>> underlying;
	/** Permutation to apply */
	protected final int[] mapping;
	/**
	 * Flag set to true once this factory has been asked to share its dictionaries.
	 */
	protected volatile boolean shouldBeShared = false;

	public GroupDictionaryPermutationFactory(final IPartitionDictionaryFactory<IWritableDictionary<?>> underlying, final int[] mapping) {
		super();
		this.underlying = underlying;
		this.mapping = mapping;
	}

	@Override
	protected IWritableDictionary<?> createNewDictionary(final int partitionId) {
		// -1 is passed as the epoch.
		final IWritableDictionary<?> dic = this.underlying.create(partitionId, -1L);
		// Wrapping keeps the underlying dictionary's storage and only reorders the values with the
		// mapping.
		return this.wrapDicRecursively(dic);
	}

	/**
	 * Method solving the "shared" problem by wrapping the underlying dictionary recursively and with the same lock as if they were Shared dictionaries over a "standard" dictionary.
	 * 
	 * @param dic
	 */
	protected IWritableDictionary<?> wrapDicRecursively(final IWritableDictionary<?> dic) {
		// Order matters: the concrete dictionary kinds are checked before the shared wrapper.
		if (dic instanceof AFixedLengthIntegerArrayDictionary) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Creating a permutated dictionary over a standard dictionary, with mapping " + Arrays.toString(this.mapping));
			}
			return new IntegerArrayPermutationDictionary((AFixedLengthIntegerArrayDictionary) dic, this.mapping);
		} else if (dic instanceof IntegerArrayPermutationDictionary) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Creating a permutated dictionary over another one, with mapping " + Arrays.toString(this.mapping));
			}
			final IntegerArrayPermutationDictionary permutatedDic = (IntegerArrayPermutationDictionary) dic;
			// Stacks this permutation on top of an existing permuted dictionary.
			return new IntegerArrayPermutationDictionary(permutatedDic, this.mapping);
		} else if (dic instanceof SharedDelegateDictionary) {
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Creating a shared permutated dictionary, with mapping " + Arrays.toString(this.mapping));
			}
			final SharedDelegateDictionary<?> sharedDic = (SharedDelegateDictionary<?>) dic;
			final IWritableDictionary<?> underlyingDic = sharedDic.getUnderlying();
			// The shared wrapper is rebuilt around the permuted inner dictionary with the original
			// lock, so both views share one lock.
			return new SharedDelegateDictionary<>(this.wrapDicRecursively(underlyingDic), sharedDic.getLock());
		}
		// Any other dictionary type cannot be permuted.
		throw new UnsupportedOperationException(dic.getClass().getName() + " is not supported as underlying dictionary yet.");
	}

	@Override
	public void setShared(final boolean isShared) {
		// Only enabling is passed on to the underlying factory; false is ignored. This factory's
		// own isShared stays false, so its dictionaries get sharing from the underlying shared
		// wrapper.
		if (isShared) {
			this.shouldBeShared = true;
			this.underlying.setShared(isShared);
		}
	}
}
