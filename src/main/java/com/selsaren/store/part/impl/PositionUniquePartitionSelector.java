package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QIntEmptySet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

/**
 * A partition selector using a single position for each partitioning field.
 */
public class PositionUniquePartitionSelector implements IPartitionSelector {

	/** The extractors. */
	protected final IDictionaryOperand[] extractors;
	/** The partitioning index fields. */
	protected final int[] partitioningIndexFields;
	/** The partitioning. */
	protected final IPartitioning partitioning;
	/** The format. */
	protected final IRecordFormat format;

	/**
	 * Constructor.
	 * @param indexFields The index fields.
	 * @param partitioning The partitioning.
	 * @param extractors The extractors.
	 * @param format The format.
	 */
	public PositionUniquePartitionSelector(
						int[] indexFields,
						IPartitioning partitioning,
						IDictionaryOperand[] extractors,
						IRecordFormat format) {
		// Compute the indexes of the fields that are both used for the index and the partitioning
		int[] indexes = intersectIndexes(indexFields, partitioning.getPartitioningFields());

		// Initialize the selectors
		int[] partitioningIndexFields = new int[indexes.length];
		// Only index fields that are also partitioning fields are kept, each with its extractor at
		// the same position.
		IDictionaryOperand[] partitioningSelectors = new IDictionaryOperand[indexes.length];

		for (int i = 0; i < indexes.length; ++i) {
			partitioningIndexFields[i] = indexFields[indexes[i]];
			partitioningSelectors[i] = extractors[indexes[i]];
		}

		this.extractors = partitioningSelectors;
		this.partitioningIndexFields = partitioningIndexFields;
		this.partitioning = partitioning;
		this.format = format;
	}

	/**
	 * Find the indexes in the indexFields corresponding to fields.
	 * @param indexFields The index fields.
	 * @param fields The fields.
	 * @return The intersection indexes.
	 */
	protected int[] intersectIndexes(int[] indexFields, int[] fields) {
		TIntArrayList indexList = new TIntArrayList();
		for (int i = 0; i < indexFields.length; ++i) {
			// The returned values are positions in indexFields, not field numbers, e.g.
			// indexFields {3, 7, 9} with partitioning fields {9, 3} gives {0, 2}.
			if (QfsArrays.contains(fields, indexFields[i])) {
				indexList.add(i);
			}
		}
		return indexList.toArray();
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		int[] values = getValueAtIndexFields(parameters);
		if (values == null) {
			// A field with no matching position means no record can match, so no partition has to
			// be run.
			return QIntEmptySet.INSTANCE;
		}

		// Select the data
		TIntSet result = partitioning.getPossiblePartitionIds(partitioningIndexFields, values);
		result.retainAll(availablePartitions);

		return result;

	}

	/**
	 * Get the value at the index fields.
	 * @param parameters The parameters.
	 * @return The values.
	 */
	protected int[] getValueAtIndexFields(Object[] parameters) {
		int[] values = new int[partitioningIndexFields.length];
		for (int i = 0; i < partitioningIndexFields.length; ++i) {
			TIntSet positions = extractors[i].getPositions(parameters);

			if (positions.isEmpty()) {
				return null;
			}

			// Only the first position is used for each field; the selector assumes one position
			// per field.
			values[i] = positions.iterator().next();
		}

		return values;
	}

}
