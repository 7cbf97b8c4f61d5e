/*
 * Builds dictionaries for the store. Point dictionaries are delegated to the group partition and
 * permutation factories. Single-field dictionaries are chosen by the field type's content type,
 * with an array or scalar variant picked by Types.isArray. When the type is nullable, the chosen
 * dictionary is wrapped in NullableDictionary.
 */
package com.selsaren.dic.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.dic.IDictionaryFactory;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.index.impl.GroupDictionaryPartitionFactory;
import com.selsaren.index.impl.GroupDictionaryPermutationFactory;
import com.selsaren.store.Types;

public class DictionaryFactory implements IDictionaryFactory {

	@Override
	public IPartitionDictionaryFactory<IWritableDictionary<?>> createPointPermutationDictionary(IPartitionDictionaryFactory<IWritableDictionary<?>> sameDictionary, int[] mapping) {

		// The permutation factory reuses sameDictionary and applies mapping to reorder point
		// coordinates.
		return new GroupDictionaryPermutationFactory(sameDictionary, mapping);
	}

	@Override
	public IPartitionDictionaryFactory<IWritableDictionary<?>> createPointDictionary(boolean compress, IWritableDictionary<?>[] children) {

		return new GroupDictionaryPartitionFactory(compress, children);
	}

	/**
	 * Creates the non-nullable dictionary matching a field type
	 *
	 * @param type a field type
	 * @param allocationSettings Settings allocation
	 *
	 * @return the dedicated {@link IWritableDictionary}
	 */
	protected static IWritableDictionary<?> createNonNullableSingle(int type, IAllocationSettings allocationSettings) {
		// Each branch switches on the content type code; any code not listed falls back to the
		// generic object implementation of that branch.
		if (Types.isArray(type)) {

			// Optimized array implementations
			switch (Types.getContentType(type)) {

			case 96: {
				// Array variants receive allocationSettings.
				return new AChristmasDictionaryArray.ChristmasDictionaryDoubleArray(allocationSettings);
			}
			case 80: {
				return new AChristmasDictionaryArray.ChristmasDictionaryFloatArray(allocationSettings);
			}
			case 48: {
				return new AChristmasDictionaryArray.ChristmasDictionaryIntegerArray(allocationSettings);
			}
			case 64: {
				return new AChristmasDictionaryArray.ChristmasDictionaryLongArray(allocationSettings);
			}
			default:
				// Generic solution for object arrays
				return new AChristmasDictionaryArray.ChristmasDictionaryObjectArray(allocationSettings);
			}

		} else {

			// Optimized scalar field implementations
			switch (Types.getContentType(type)) {

			// Scalar dictionaries use their no-argument constructors, so allocationSettings has no
			// effect here; the numeric ones start with capacity 16 and the MIN_VALUE sentinel.
			case 96:
				return new ChristmasDictionaryDouble();
			case 80:
				return new ChristmasDictionaryFloat();
			case 48:
				return new ChristmasDictionaryInteger();
			case 64:
				return new ChristmasDictionaryLong();
			case 144:
				return new ChristmasDictionary.ChristmasDictionaryString();
			default:
				// Generic object fields
				return new ChristmasDictionary<>();
			}
		}
	}

	@Override
	public IWritableDictionary<?> createSingle(int type, IAllocationSettings allocationSettings) {
		final IWritableDictionary<?> dicoNonNullableSingle = createNonNullableSingle(type, allocationSettings);
		// The nullability check is applied after the content-type choice, so every listed
		// implementation can gain null support through the same wrapper.
		return Types.isNullable(type) ? new NullableDictionary<>(dicoNonNullableSingle) : dicoNonNullableSingle;
	}

}
