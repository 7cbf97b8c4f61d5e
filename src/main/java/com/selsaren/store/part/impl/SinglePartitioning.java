/*
 * Partitions records by one int field: the partition id is the field function applied to the
 * field's value, so the id is also the only partial value. It can derive its own id from another
 * partitioning's partition id whenever one of the other's fields maps onto this field and this
 * function can be computed from that field's function, which isImpliedBy checks and getPartitionId
 * applies.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.trove.impl.QIntSingletonSet;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Implementation of {@link IPartitioning} based on a single field.
 */
public class SinglePartitioning implements IPartitioning {

	/** 0-based index of the field used in the partitioning **/
    protected final int field;

    /** Function to apply to the field value **/
    protected final IntIntFunction partitioner;

    public SinglePartitioning(int field, IntIntFunction partitioner) {
		super();
		this.field = field;
		this.partitioner = partitioner;
	}

    @Override
    public int getPartitionId(IRecordReader record) {
    	return partitioner.compute(record.readInt(field));
    }

    @Override
    public int getCardinality() {
    	return partitioner.getCardinality();
    }


	/**
	 * True when any single field of the other implies this partitioning; with other field 3 under
	 * modulo 8, a mapping from 3 to this field and a modulo-4 function here, it holds.
	 */
	@Override
	public boolean isImpliedBy(IPartitioning other, final TIntIntMap fieldMapping) {

		IntIntFunction[] otherPartitioners = other.getPartitioningFunctions();

		final int[] otherFields = other.getPartitioningFields();
		for(int i = 0; i < otherFields.length; ++i) {
			if (isImpliedBy(otherPartitioners[i], otherFields[i], fieldMapping)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getPartitionId(IPartitioning other, TIntIntMap fieldMapping, int otherPartitionId) {
		IntIntFunction[] otherPartitioners = other.getPartitioningFunctions();

		final int[] otherFields = other.getPartitioningFields();
		final int[] otherParialValues = other.getPartialValues(otherPartitionId);
		// Uses the first implying field: in that example, partial value 6 gives 6 % 4 = 2. Throws
		// IllegalStateException when no field implies this partitioning, so isImpliedBy should
		// hold first.
		for (int i = 0; i < otherFields.length; ++i) {
			if (isImpliedBy(otherPartitioners[i], otherFields[i], fieldMapping)) {
				return partitioner.compute(otherPartitioners[i], otherParialValues[i]);
			}
		}

		throw new IllegalStateException();
	}

	/**
	 * Whether this partitioning is implied by the given field of another partitioning.
	 * @param otherPartitioner The partitioner of the other field.
	 * @param otherField The other field.
	 * @param fieldMapping The field mapping.
	 * @return True if implied otherwise False.
	 */
	protected boolean isImpliedBy(IntIntFunction otherPartitioner, int otherField, final TIntIntMap fieldMapping) {
		// containsKey comes first because a trove map returns its no-entry value, 0 by default,
		// for a missing key, which would wrongly match field 0.
		return fieldMapping.containsKey(otherField)
				&& fieldMapping.get(otherField) == field
				&& partitioner.isFunctionOf(otherPartitioner);
	}

    @Override
    public int[] getPartitioningFields() {
        // Each call returns a new array, so callers can change it without affecting this
        // partitioning.
        return new int[] {field};
    }

    @Override
    public IntIntFunction[] getPartitioningFunctions() {
        return new IntIntFunction[]{partitioner};
    }

    @Override
    public int[] getPartialValues(int partitionId) {
        // With one field the partial value is the partition id itself.
        return new int[] {partitionId};
    }

	@Override
	public boolean canSkipPartitions(int[] fields) {
		return QfsArrays.contains(fields, field);
	}

	@Override
	public boolean isPartitionedByValue(int field) {
		// Only an invertible function lets a partition id stand for one field value.
		return this.field == field && partitioner.isInvertible();
	}

	@Override
	public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
		int pid;
		// A single entry is taken to be this field; with more entries the value is looked up at
		// this field's position. E.g. values {42} under a modulo-4 function give the one id 2.
		if (fields.length == 1) {
			// Simple case
			pid = partitioner.compute(values[0]);
		} else {
			// General case with more than one field
			pid = partitioner.compute(values[QfsArrays.indexOf(fields, field)]);
		}

		return new QIntSingletonSet(pid);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + field;
		result = prime * result + ((partitioner == null) ? 0 : partitioner.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SinglePartitioning other = (SinglePartitioning) obj;
		if (field != other.field)
			return false;
		if (partitioner == null) {
			if (other.partitioner != null)
				return false;
		} else if (!partitioner.equals(other.partitioner))
			return false;
		return true;
	}
}
