/*
 * Combines several partial functions, each applied to its own integer field, into one partition id
 * for each distinct tuple of partial results. Ids are handed out lazily, in first-seen order, by
 * an IntegerArrayDictionary, so getPartitionId(record) both computes and registers partitions.
 * getPartialValues and getPossiblePartitionIds therefore know only the partitions created so far.
 * Implication checks and translation from another partitioning use a field mapping from the other
 * partitioning's fields to this one's, matching each mapped field to the partial at the same
 * index.
 */
package com.selsaren.store.part.impl;

import com.selsaren.dic.impl.IntegerArrayDictionary;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IntIntFunction;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.trove.impl.QIntSingletonSet;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.fwk.QuartetRuntimeException;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;

/**
 * Partition the table on multiple fields, using a list of
 * {@link IntIntFunction}. It has at least two partial functions.
 */
public class MultiplePartitioning implements IPartitioning {

    /**
     * Parallel to fields: partials[i] is applied to the value of fields[i].
     */
    protected final IntIntFunction[] partials;
    protected final int[] fields;

    /** |partitionId => [partial(field[i](tuple))] | */
    protected final IntegerArrayDictionary partialIdsToPartitionIds;

    /**
     * Build a partitioning from fields and a list of {@link IntIntFunction}
     *
     * @param fields
     * @param partials
     */
    public MultiplePartitioning(int[] fields, IntIntFunction[] partials) {
        // Duplicates are detected by comparing the size of a hash set of the fields with the array
        // length; for example, {2, 5, 2} gives a set of size 2, which is less than 3.
        if (new TIntHashSet(fields).size() < fields.length) {
            throw new IllegalArgumentException("Fields dupplication: " + Arrays.toString(fields));
        }
        if (partials.length < 2) {
            throw new IllegalArgumentException("There must be at least two partial functions");
        }
        this.partials = partials;
        this.fields = fields;
        // Starts empty; a tuple gets the next id, 0, 1, 2 and so on, the first time it is seen.
        this.partialIdsToPartitionIds = new IntegerArrayDictionary(256);
    }

    @Override
    public int getCardinality() {
        // Product of the partial cardinalities, for example 4 and 3 give 12; it counts possible
        // partitions, not the ones created so far.
        int card = 1;
        for (IntIntFunction part : partials) {
            card *= part.getCardinality();
        }
        return card;
    }

    /**
     * This partitioning is implied by another one if every field of this partitioning is mapped
     * from a field of the other one whose IntIntFunction this field's function is a function of.
     * 
     * @param other another partitioning function
     * @param fieldMapping
     */
    @Override
    public boolean isImpliedBy(IPartitioning other, TIntIntMap fieldMapping) {
        final IntIntFunction[] otherPartitioners = other.getPartitioningFunctions();
        final int[] otherFields = other.getPartitioningFields();
        // Counts the other partitioning's fields that map onto a field of this one whose partial
        // is a function of the other's function at that position.
        int count = 0;
        for (int i = 0; i < otherFields.length; i++) {
            if (fieldMapping.containsKey(otherFields[i])) {
                final int index = QfsArrays.indexOf(fields, fieldMapping.get(otherFields[i]));
                if (index != -1 && partials[index].isFunctionOf(otherPartitioners[i])) {
                    count++;
                }
            }
        }
        // Holds when that count equals this partitioning's field count; for example, this = mod 3
        // on field 1 and other = mod 6 on field 7, with mapping 7→1, gives a count of 1 out of 1.
        return count == fields.length;
    }

    @Override
    public int getPartitionId(IPartitioning other, TIntIntMap fieldMapping, int otherPartitionId) {
        final IntIntFunction[] otherPartitioners = other.getPartitioningFunctions();
        final int[] otherFields = other.getPartitioningFields();
        final int[] otherPartialValue = other.getPartialValues(otherPartitionId);
        final int numPartial = partials.length;
        // Slots that no mapped field reaches stay 0.
        final int[] partialValue = new int[numPartial];
        for (int i = 0; i < otherFields.length; i++) {
            if (fieldMapping.containsKey(otherFields[i])) {
                final int index = QfsArrays.indexOf(fields, fieldMapping.get(otherFields[i]));
                if (index != -1) {
                    assert partials[index].isFunctionOf(otherPartitioners[i]);
                    // Converts the other partition's partial value for this field into the value
                    // of this partitioning's partial at the matching index.
                    partialValue[index] = partials[index].compute(otherPartitioners[i], otherPartialValue[i]);
                }
            }
        }
        return getPartitionId(partialValue);
    }

    @Override
    public int[] getPartialValues(int partitionId) {
        // Ids are dense from 0, so any id at or beyond size() names a partition that was never
        // created.
        if (partitionId >= partialIdsToPartitionIds.size()) {
            throw new QuartetRuntimeException("The partition has never been created " + partitionId
                    + ", we should not be asking for the corresponding partials.");
        }
        return partialIdsToPartitionIds.read(partitionId);
    }

    @Override
    public int getPartitionId(IRecordReader record) {
        final int[] partialIds = new int[this.partials.length];
        for (int p = 0; p < this.partials.length; p++) {
            partialIds[p] = this.partials[p].compute(record.readInt(this.fields[p]));
        }
        return getPartitionId(partialIds);
    }

    /**
     * Returns the partition id of the given partial values, creating it if it does not exist yet.
     */
    protected int getPartitionId(int[] partialValues) {
        // Double-checked lookup: the unsynchronized probe serves the common case, and the second
        // probe inside the lock stops two threads that both miss from mapping the same tuple
        // twice.
        int pos = partialIdsToPartitionIds.getPosition(partialValues);
        if (pos < 0) {
            synchronized (partialIdsToPartitionIds) {
                pos = partialIdsToPartitionIds.getPosition(partialValues);
                if (pos < 0) {
                    pos = partialIdsToPartitionIds.map(partialValues);
                }
            }
        }
        return pos;
    }

    @Override
    public int[] getPartitioningFields() {
        return fields;
    }

    @Override
    public boolean canSkipPartitions(int[] fields) {
        for (int f : fields) {
            if (QfsArrays.contains(this.fields, f)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public TIntSet getPossiblePartitionIds(int[] fields, int[] values) {
        // One slot per partial; -1 marks a partitioning field that the query does not constrain.
        final int[] possibleWildcard = new int[partials.length];
        for (int i = 0; i < this.fields.length; i++) {
            int fid = QfsArrays.indexOf(fields, this.fields[i]);
            // For example, with this.fields {3, 8} and a query on field 8 with value 10, where the
            // partial on field 8 maps 10 to 2, the result is {-1, 2}.
            possibleWildcard[i] = fid < 0 ? -1 : partials[i].compute(values[fid]);
        }
        // A tuple that exists as a partition yields only its id; otherwise every created partition
        // is scanned, which returns an empty set for a fully specified tuple that was not created.
        int pid = partialIdsToPartitionIds.getPosition(possibleWildcard);
        if (pid == -1) {
            return getPossiblePartitionIds(possibleWildcard);
        }
        return new QIntSingletonSet(pid);
    }

    /**
     * Returns the ids of the existing partitions whose partial values match the wildcard
     * (a negative wildcard value matches any partial value).
     * 
     * @param partialsWildcard
     */
    protected TIntSet getPossiblePartitionIds(int[] partialsWildcard) {
        final TIntSet matchIds = new QIntSet(-2);
        final int numberPartitions = partialIdsToPartitionIds.size();
        for (int pid = 0; pid < numberPartitions; pid++) {
            if (matchPartials(partialsWildcard, partialIdsToPartitionIds.read(pid))) {
                matchIds.add(pid);
            }
        }
        return matchIds;
    }

    protected boolean matchPartials(final int[] wildcard, final int[] partial) {
        for (int i = 0; i < wildcard.length; i++) {
            // Negative entries match anything, and every non-negative entry must equal the stored
            // partial value.
            if (wildcard[i] >= 0 && wildcard[i] != partial[i]) {
                return false;
            }
        }
        return true;

    }

    @Override
    public boolean isPartitionedByValue(int field) {
        int index = QfsArrays.indexOf(fields, field);
        // Only a field whose partial function is invertible counts; a field outside this
        // partitioning gives false.
        return index != -1 && partials[index].isInvertible();
    }

    @Override
    public IntIntFunction[] getPartitioningFunctions() {
        return partials;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(fields);
        // Partials are compared through their own hashCode and equals, and the lazily filled
        // dictionary is left out, so partitionings built from the same inputs compare equal
        // whatever partitions they have created.
        result = prime * result + Arrays.hashCode(partials);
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
        MultiplePartitioning other = (MultiplePartitioning) obj;
        if (!Arrays.equals(fields, other.fields))
            return false;
        if (!Arrays.equals(partials, other.partials))
            return false;
        return true;
    }
}
