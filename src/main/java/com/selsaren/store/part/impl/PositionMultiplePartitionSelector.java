package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;

/**
 * A partition selector on a single field that may match several positions.
 */
public class PositionMultiplePartitionSelector implements IPartitionSelector {

	/** The extractor. */
	protected final IDictionaryOperand extractor;
	/** The partitioning. */
	protected final IPartitioning partitioning;
	/** The field index. */
	protected final int fieldIndex;
	/** The record format. */
	protected final IRecordFormat format;

	/**
	 * Constructor.
	 * @param extractor The extractor.
	 * @param partitioning The partitioning.
	 * @param fieldIndex The field index.
	 * @param format The record format.
	 */
	public PositionMultiplePartitionSelector(IDictionaryOperand extractor, IPartitioning partitioning, int fieldIndex, IRecordFormat format) {
		super();
		this.extractor = extractor;
		this.partitioning = partitioning;
		this.fieldIndex = fieldIndex;
		this.format = format;
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		// The capacity is sized to the available partitions, which bounds the result after the
		// intersection below.
		final TIntSet result = new QIntSet(availablePartitions.size(), -1);

		final int[] fields = new int[] {this.fieldIndex};
		final int[] values = new int[1];

		// Selecting by this single field is only meaningful when the partitioning can skip
		// partitions on it.
		assert this.partitioning.canSkipPartitions(fields);

		extractor.getPositions(parameters).forEach(new TIntProcedure() {
			@Override
			public boolean execute(final int value) {
				// The one-element arrays are reused for every position rather than allocated per
				// value.
				values[0] = value;
				result.addAll(partitioning.getPossiblePartitionIds(fields, values));
				return true;
			}
		});


		// Partitions computed from positions may not be available, so only those present in both
		// sets are kept.
		result.retainAll(availablePartitions);

		return result;
	}
}
