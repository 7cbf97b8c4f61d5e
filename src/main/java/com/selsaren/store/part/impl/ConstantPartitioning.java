/*
 * Puts every record into a single partition with id 0 and uses no fields. This makes it implied by
 * any partitioning, and it never lets a query skip partitions. One shared INSTANCE is exposed, and
 * the constructor is private.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * IPartitioning (disregarding the values) using only one partition.
 */
public class ConstantPartitioning implements IPartitioning {

    /** Only instance of the partitioning */
    public static final ConstantPartitioning INSTANCE = new ConstantPartitioning();

    /** No partitioning field */
    protected static final int[] PARTITIONING_FIELDS = new int[0];

    private ConstantPartitioning() {}

    /**
     * @return {@code 1}
     */
    @Override
    public int getCardinality() {
        return 1;
    }

    @Override
    public boolean isImpliedBy(IPartitioning other, TIntIntMap fieldMapping) {
        // always implied
        return true;
    }

    @Override
    public int getPartitionId(IPartitioning other, TIntIntMap fieldMapping, int otherPartitionId) {
        // only one partition id
        return 0;
    }

    /** Return 0 */
    @Override
    public int getPartitionId(IRecordReader record) {
        return 0;
    }

    @Override
    public int[] getPartitioningFields() {
        // Returns the shared empty array itself, not a copy.
        return PARTITIONING_FIELDS;
    }

    @Override
    public int[] getPartialValues(int partitionId) {
        // With no fields, the single partition has an empty tuple of partial values.
        return new int[0];
    }

    @Override
    public boolean canSkipPartitions(int[] fields) {
        // With only one partition there is nothing to skip.
        return false;
    }

    @Override
    public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
        // Always throws; since canSkipPartitions returns false here, this class offers no pruning.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isPartitionedByValue(int field) {
        return false;
    }

    @Override
    public IntIntFunction[] getPartitioningFunctions() {
        return new IntIntFunction[0];
    }
}
