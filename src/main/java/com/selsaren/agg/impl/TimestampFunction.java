/*
 * Builds the TIMESTAMP aggregate storage and the matching aggregation for an input data type.
 * createAggregateChunk and createAggregation reject the same types in the same order, so they
 * accept exactly the same inputs. Accepted int and long inputs share one long chunk kind and the
 * long binding, which keeps a running maximum read through readLong. Every other input that is not
 * a dictionary, array or primitive gets an object chunk and the binding that compares ITimestamp
 * objects, so such values must be ITimestamp instances or null.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;

/**
 * TIMESTAMP aggregation function keeping the greatest timestamp.
 * <p>
 * Non nullable int and long primitives are aggregated into long chunks, other objects are kept as objects. Dictionary,
 * array and nullable primitive types are not supported.
 */
public class TimestampFunction extends AAggregationFunction {
    private static final long serialVersionUID = 487209758270401L;

    /**
     * Passed to the superclass constructor and returned by key(), so both refer to the same
     * identifier.
     */
    public static final String PLUGIN_KEY = "TIMESTAMP";

    public TimestampFunction() {
        super(PLUGIN_KEY);
    }

    @Override
    public Object key() {
        return PLUGIN_KEY;
    }

    @Override
    public IChunk<?> createAggregateChunk(final int inputDataType, final int chunkSize, final boolean isTransient, IAllocationSettings allocationSettings) {
        // The transient flag only selects the allocator; each accepted branch allocates through
        // this one instance.
        IChunkAllocator allocator = Chunks.allocator(isTransient);
        if (Types.isDictionary(inputDataType)) {
            throw unsupportedInputDataType(inputDataType);
        } else if (Types.isArray(inputDataType)) {
            throw unsupportedInputDataType(inputDataType);
        } else if (Types.isPrimitive(inputDataType)) {
            // Nullable primitives are rejected, so every long chunk allocated below is created
            // non-nullable.
            if (Types.isNullable(inputDataType)) {
                throw unsupportedInputDataType(inputDataType);
            } else {
                switch (Types.getContentType(inputDataType)) {
                // Int input also gets a long chunk, matching TimestampAggregationLong from
                // createAggregation, whose binding reads every input through readLong.
                case 48: // int
                    return allocator.allocateChunkLong(chunkSize, false);
                case 64: // long
                    return allocator.allocateChunkLong(chunkSize, false);
                default:
                    throw unsupportedInputDataType(inputDataType);
                }
            }
        } else {
            // basic object any
            return allocator.allocateChunkObject(chunkSize);
        }
    }

    @Override
    public IAggregation createAggregation(String id, final int inputDataType) {
        if (Types.isDictionary(inputDataType)) {
            throw unsupportedInputDataType(inputDataType);
        } else if (Types.isArray(inputDataType)) {
            throw unsupportedInputDataType(inputDataType);
        } else if (Types.isPrimitive(inputDataType)) {
            if (Types.isNullable(inputDataType)) {
                throw unsupportedInputDataType(inputDataType);
            } else {
                // Int and long both map to the long aggregation, the same pairing
                // createAggregateChunk makes with its long chunk.
                switch (Types.getContentType(inputDataType)) {
                case 48: // int
                    return new TimestampAggregationLong(id, this, inputDataType);

                case 64: // long
                    return new TimestampAggregationLong(id, this, inputDataType);

                default:
                    throw unsupportedInputDataType(inputDataType);
                }
            }
        } else {
            // even object type are kept.
            return new TimestampAggregation(id, this, inputDataType);
        }
    }

    /**
     * Operates on {@code ITimestamp} objects.
     */
    protected static class TimestampAggregation extends AAggregation<TimestampFunction> {
        /**
         * Chosen for object inputs; its binding casts every value it reads to ITimestamp.
         */
        public TimestampAggregation(String id, final TimestampFunction aggFun, final int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new TimestampBinding(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
            // Uses the same binding as bindSource, because the maximum of partial maxima equals
            // the maximum of all source values.
            return new TimestampBinding(source, destination);
        }
    }

    /**
     * Serves both int and long inputs; as with the object variant, both bind methods share one
     * binding, since a maximum over partial results equals the overall maximum.
     */
    protected static class TimestampAggregationLong extends AAggregation<TimestampFunction> {
        public TimestampAggregationLong(String id, final TimestampFunction aggFun, final int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new TimestampBindingLong(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
            return new TimestampBindingLong(source, destination);
        }
    }
}
