/*
 * Provides two NUMA node selectors and the field-mapping helpers they share.
 * IdentityNumaNodeSelector uses a partition id directly as the node index. InducedNumaNodeSelector
 * translates a partition of its owner partitioning into the target partitioning and then asks the
 * target's selector. Implication checks compose field mappings, so a selector induced from another
 * one can be compared against the partitioning it was derived from.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;

/**
 * Utilities and selectors matching a partition id (on the current Node) to a NUMA node.
 */
public class NumaNodeUtil {

    /** Returns the mapping with keys and values swapped */
    protected static TIntIntMap reverseFieldMapping(TIntIntMap mapping) {
        final TIntIntMap revertedMapping = new TIntIntHashMap();
        mapping.forEachEntry(new TIntIntProcedure() {

            @Override
            public boolean execute(int key, int value) {
                // If two keys share a value, the key visited later overwrites the earlier one.
                revertedMapping.put(value, key);
                return true;
            }
        });
        return revertedMapping;
    }

    /** Composes two mappings, keeping only the keys of {@code aToB} whose value is mapped by {@code bToC} */
    protected static TIntIntMap mergeFieldMapping(TIntIntMap aToB, TIntIntMap bToC) {
        final TIntIntMap mergedMapping = new TIntIntHashMap();
        aToB.forEachEntry(new TIntIntProcedure() {

            @Override
            public boolean execute(int key, int value) {
                if (bToC.containsKey(value)) {
                    // Keys whose value is missing from bToC are dropped; for example, aToB {1→2,
                    // 4→5} and bToC {2→9} give {1→9}.
                    mergedMapping.put(key, bToC.get(value));
                }
                return true;
            }
        });
        return mergedMapping;
    }

    public static class InducedNumaNodeSelector implements INumaNodeSelector {

        protected final INumaNodeSelector targetSelector;
        protected final IPartitioning owner;
        protected final IPartitioning target;
        protected final TIntIntMap mapping;

        public InducedNumaNodeSelector(INumaNodeSelector targetSelector, IPartitioning owner, IPartitioning target, TIntIntMap mapping) {
            super();
            this.targetSelector = targetSelector;
            this.owner = owner;
            this.target = target;
            this.mapping = mapping;
        }

        @Override
        public int getNumaNode(int partitionId) {
            // Translates the owner's partition id into the target partitioning through the
            // mapping, then returns the target selector's node for that id.
            return targetSelector.getNumaNode(target.getPartitionId(owner, mapping, partitionId));
        }

        @Override
        public boolean isImpliedBy(INumaNodeSelector other, TIntIntMap fieldMapping) {
            // Composes the caller's mapping with this selector's owner-to-target mapping, so the
            // target selector checks against fields of the target partitioning.
            return targetSelector.isImpliedBy(other, mergeFieldMapping(fieldMapping, mapping));
        }

        @Override
        public int getCardinality() {
            return targetSelector.getCardinality();
        }

        @Override
        public String toString() {
            return "InducedNumaNodeSelector [targetSelector=" + targetSelector + ", owner=" + owner + ", target=" + target
                    + ", mapping=" + mapping + "]";
        }
    }

    public static class IdentityNumaNodeSelector implements INumaNodeSelector {

        protected final IPartitioning underlying;

        public IdentityNumaNodeSelector(IPartitioning underlying) {
            super();
            this.underlying = underlying;
        }

        @Override
        public int getNumaNode(int partitionId) {
            // The partition id itself is the node index.
            return partitionId;
        }

        @Override
        public boolean isImpliedBy(INumaNodeSelector other, TIntIntMap fieldMapping) {
            if (other instanceof IdentityNumaNodeSelector) {
                return underlying.isImpliedBy(((IdentityNumaNodeSelector) other).underlying, fieldMapping);
            } else if (other instanceof InducedNumaNodeSelector) {
                // The induced selector maps owner fields to target fields; reversing that mapping
                // and composing it with fieldMapping maps the target's fields onto this
                // partitioning's fields.
                return underlying.isImpliedBy(
                        ((InducedNumaNodeSelector) other).target,
                        mergeFieldMapping(reverseFieldMapping(((InducedNumaNodeSelector) other).mapping), fieldMapping)
                );

            }
            // Selectors of any other type are never treated as implying this one.
            return false;
        }

        @Override
        public int getCardinality() {
            // An unknown cardinality, 0, is reported as Integer.MAX_VALUE.
            return underlying.getCardinality() == 0 ? Integer.MAX_VALUE : underlying.getCardinality();
        }
    }

}
