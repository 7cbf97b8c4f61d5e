package com.selsaren.store.query.plan.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionUniquePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.set.TIntSet;

/**
 * Abstract compiled index operation implementation.
 * 
 *
 */
public abstract class ACompiledIndexOperation implements ICompiledPartitionContentOperation {
	/** The extractors that permit to compute a look up point */
	protected final IDictionaryOperand[] extractors;
	/** The id of the index to be used */
	protected final int indexId;
	/** All indexed fields */
	protected final int[] indexFields;

	/**
	 * Instantiates a new compiled index operation.
	 * 
	 * @param id
	 *            the id
	 * @param extractors
	 *            the parameter extractors
	 * @param indexFields
	 *            the indexed field indexes
	 */
	public ACompiledIndexOperation(int id, IDictionaryOperand[] extractors, int[] indexFields) {
		super();
		this.indexId = id;
		this.extractors = extractors;
		this.indexFields = indexFields;
	}

	/**
	 * Creates a look up point, a list of values in the order of the indexFields array to be looked up, from a list of parameters
	 * 
	 * @param parameters
	 *            the parameters
	 * @return the look up point
	 */
	protected int[] getLookupPoint(Object[] parameters) {
		IDictionaryOperand[] extractors = this.extractors;
		int[] lookupPoint = new int[extractors.length];
		for (int i = 0; i < lookupPoint.length; i++) {
			// we are in an equal case, so there should always be a single
			// positions
			TIntSet positions = extractors[i].getPositions(parameters);

			// A parameter value missing from the dictionary cannot match any row, so null tells
			// callers the search is empty.
			if (positions.isEmpty()) {
				return null;
			}

			// Equality conditions resolve to exactly one dictionary position; more would need a
			// multiple-index operation.
			assert positions.size() == 1;
			
			// Calls getPositions a second time instead of reusing the set above, so the extractor
			// runs twice per field.
			lookupPoint[i] = extractors[i].getPositions(parameters).iterator().next();
		}
		return lookupPoint;
	}

	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat baseStoreRecordFormat) {
		// if partitioning operates on the indexed fields, this particular index
		// is to be used
		if (baseStorePartitioning.canSkipPartitions(indexFields)) {
			return new PositionUniquePartitionSelector(
					indexFields,
					baseStorePartitioning,
					extractors,
					baseStoreRecordFormat);
		}
		return null;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

}
