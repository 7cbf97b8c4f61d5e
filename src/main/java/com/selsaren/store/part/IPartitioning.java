package com.selsaren.store.part;

import com.selsaren.store.record.IRecordReader;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * This interface describes how to partition the space of possible records on integer fields.
 * 
 * A typical partitioning implementation consists in defining a number of fields and 
 * a set of one <em>dimensional partitioning functions</em> ({@link IntIntFunction}).
 */
public interface IPartitioning {
	
	/** Placeholder value for cardinality, when the cardinality is not known */
	public static final int UNKNOWN_CARDINALITY = 0;

	/**
	 * Cardinality (number of different partitions possible from a partitioning).
	 */
	public int getCardinality();

	/**
	 * Returns <code>true</code> if this partitioning is implied by another partitioning <p/>
	 * In order to do that we need to be able to say that the second partitioning
	 * is included in the first one, and express how field values from one can be converted in the other
	 * (the field mapping, from the fields of {@code other} to the fields of this partitioning).
	 */
	public boolean isImpliedBy(IPartitioning other, TIntIntMap fieldMapping);

	/** 
	 * Compute the partition id in this partitioning that corresponds to a partition of
	 * another partitioning, using the field mapping between the two.
	 */
	public int getPartitionId(IPartitioning other, TIntIntMap fieldMapping, int otherPartitionId);
	
	/** Return the partition id of a tuple given a record reader. */
	public int getPartitionId(IRecordReader record);

	/** Returns list of fields uses by the underlying partition functions */
	public int[] getPartitioningFields();

	/** Returns the partitioning functions */
	public IntIntFunction[] getPartitioningFunctions();

	/** Returns the values that the partial functions have on all their field for a partition */
	public int[] getPartialValues(int partitionId);
	
	/** 
	 * Returns true when one of the given fields is a partitioning field,
	 * so that some partitions may be skipped.
	 */
	public boolean canSkipPartitions(int[] fields);
	

	/** Returns true when the given field is partitioned by an invertible function of its values */
	public boolean isPartitionedByValue(int field);
	
	/**
	 * Returns the ids of the partitions that can hold records with the given values on the given
	 * fields; fields and values are read as parallel arrays.
	 */
	public TIntSet getPossiblePartitionIds(int[] fields, int[] values);
	
}
