package com.selsaren.dic;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.index.IPartitionDictionaryFactory;

/**
 * Factory for dictionaries.
 */
public interface IDictionaryFactory {

	/**
	 * Creates a dictionary for a single literal type.
	 *
	 * @param type
	 *            The literal type.
	 * @param allocationSettings
	 *            The allocation settings of the dictionary.
	 * @return A dictionary for the given type.
	 */
	IWritableDictionary<?> createSingle(int type, IAllocationSettings allocationSettings);

	/**
	 * Creates a dictionary for a point literal type.
	 *
	 * @param compressed
	 *            Enables/disables compression.
	 * @param dictionaries
	 *            The sub-dictionaries mapping coordinates to indices.
	 * @return A dictionary for point literals.
	 */
	IPartitionDictionaryFactory<IWritableDictionary<?>> createPointDictionary(boolean compressed, IWritableDictionary<?>[] dictionaries);

	/**
	 * Creates a dictionary for point literals with permuted coordinates.
	 *
	 * @param pointDictionaryFactory
	 *            The dictionary factory for a point column.
	 * @param permutation
	 *            The coordinate permutation table.
	 * @return A dictionary for the given point column.
	 */
	IPartitionDictionaryFactory<IWritableDictionary<?>> createPointPermutationDictionary(
			IPartitionDictionaryFactory<IWritableDictionary<?>> pointDictionaryFactory,
			int[] permutation);

}
