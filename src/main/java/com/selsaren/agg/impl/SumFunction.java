/*
 * Chooses, for each input data type, both the chunk that stores SUM results and the aggregation
 * whose bindings fill that chunk. createAggregateChunk and createAggregation apply the same type
 * tests in the same order, so any type one accepts the other accepts too, with a matching chunk
 * kind. Each aggregation returns bindings that work one position at a time: copy seeds a
 * destination slot from a source slot, aggregate adds the source value into it, and disaggregate
 * adds its negation. Nullable variants ignore null sources when adding or subtracting, and array
 * types use the vector binding over a flagged vector chunk.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.IVectorChunk;
import com.selsaren.chunk.impl.ChunkMarkedVector;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;

/**
 * Raw SUM aggregation function implemented specifically for int, long, float and double values and for arrays of
 * those primitives. Other object types are summed as nullable doubles.
 */
public class SumFunction extends AAggregationFunction {

    /**
     * Fixed so that serialized function instances stay compatible across builds; change it only
     * when the serialized form changes.
     */
    private static final long serialVersionUID = 2557675987792312967L;
    /**
     * The same constant is passed to the superclass constructor and returned by key(), so both
     * identify the function by one value.
     */
    public static final String KEY = "SUM";

    public SumFunction() {
        super(KEY);
    }

    @Override
    public Object key() {
        return KEY;
    }

    @Override
    public IChunk<?> createAggregateChunk(int inputDataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
        // The transient flag only selects the allocator; every branch below allocates through this
        // one instance.
        IChunkAllocator allocator = Chunks.allocator(isTransient);
        // Dictionary types are rejected first, before the array and primitive tests are reached.
        if (Types.isDictionary(inputDataType)) {
            throw unsupportedInputDataType(inputDataType);
        } else if (Types.isArray(inputDataType)) {
            // Array types are accepted only for the four numeric content types that the primitive
            // branch below also handles; any other content type throws.
            switch (Types.getContentType(inputDataType)) {
            // int, long, float and double arrays
            case 48:
            case 64:
            case 80:
            case 96:
                // The allocator is asked for a chunk of the full array input type, and the cast
                // assumes it returns a vector chunk; otherwise a ClassCastException is thrown
                // here.
                final IVectorChunk chunk = (IVectorChunk) allocator.allocateChunk(inputDataType, chunkSize, allocationSettings);
                // Each vector slot is paired with a boolean slot from a chunk of the same size;
                // the vector binding's copy writes false into that flag whenever it seeds a
                // position.
                return new ChunkMarkedVector(chunk, allocator.allocateChunkBoolean(chunkSize));
            default:
                throw unsupportedInputDataType(inputDataType);
            }
        } else if (Types.isPrimitive(inputDataType)) {
            // The chunk keeps the input's nullability, so a nullable column gets a chunk that can
            // hold null sums, matching the Nullable binding that createAggregation chooses for the
            // same type.
            final boolean nullable = Types.isNullable(inputDataType);
            switch (Types.getContentType(inputDataType)) {
            case 48: // int
                return allocator.allocateChunkInteger(chunkSize, nullable);

            case 64: // long
                return allocator.allocateChunkLong(chunkSize, nullable);

            case 80: // float
                return allocator.allocateChunkFloat(chunkSize, nullable);

            case 96: // double
                return allocator.allocateChunkDouble(chunkSize, nullable);

            default:
                throw unsupportedInputDataType(inputDataType);
            }
        } else {
            // Inputs that are neither dictionary, array nor primitive are stored as nullable
            // doubles, which pairs with SumAggregationDoubleNullable in createAggregation.
            final boolean nullable = true;
            return allocator.allocateChunkDouble(chunkSize, nullable);
        }
    }

    @Override
    public IAggregation createAggregation(String id, int inputDataType) {
        // Mirrors createAggregateChunk branch for branch, so the aggregation returned here always
        // writes into the chunk kind allocated there for the same type.
        if (Types.isDictionary(inputDataType)) {
            throw unsupportedInputDataType(inputDataType);
        } else if (Types.isArray(inputDataType)) {
            switch (Types.getContentType(inputDataType)) {
            // int, long, float and double arrays
            case 48:
            case 64:
            case 80:
            case 96:
                // One vector aggregation covers all four numeric array content types; per-element
                // arithmetic is left to the vectors themselves.
                return new SumAggregationVector(id, this, inputDataType);

            default:
                throw unsupportedInputDataType(inputDataType);
            }
        } else if (Types.isPrimitive(inputDataType)) {
            // Nullable primitives return from inside this block, so reaching the switch below
            // means the input is a non-nullable primitive.
            if (Types.isNullable(inputDataType)) {
                switch (Types.getContentType(inputDataType)) {
                case 48: // int
                    return new SumAggregationIntNullable(id, this, inputDataType);

                case 64: // long
                    return new SumAggregationLongNullable(id, this, inputDataType);

                case 80: // float
                    return new SumAggregationFloatNullable(id, this, inputDataType);

                case 96: // double
                    return new SumAggregationDoubleNullable(id, this, inputDataType);

                default:
                    throw unsupportedInputDataType(inputDataType);
                }
            }

            // Non-nullable variants read and add without any null check.
            switch (Types.getContentType(inputDataType)) {
            case 48: // int
                return new SumAggregationInt(id, this, inputDataType);

            case 64: // long
                return new SumAggregationLong(id, this, inputDataType);

            case 80: // float
                return new SumAggregationFloat(id, this, inputDataType);

            case 96: // double
                return new SumAggregationDouble(id, this, inputDataType);

            default:
                throw unsupportedInputDataType(inputDataType);
            }
        } else {
            // Object is a nullable Double in that case
            return new SumAggregationDoubleNullable(id, this, inputDataType);
        }
    }

    /**
     * bindSource and bindAggregates return the same binding, because summing partial sums gives
     * the same total as summing the raw values: with raw rows 2, 3 and 4 split into partials 5 and
     * 4, both paths end at 9.
     */
    protected static class SumAggregationLong extends AAggregation<SumFunction> {
        public SumAggregationLong(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingLong(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingLong(source, destination);
        }
    }

    /**
     * Same pattern as the long variant, using int reads and additions.
     */
    protected static class SumAggregationInt extends AAggregation<SumFunction> {
        public SumAggregationInt(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingInt(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingInt(source, destination);
        }
    }

    /**
     * Same pairing as the long variant, but its binding leaves the destination untouched whenever
     * the source position holds null.
     */
    protected static class SumAggregationLongNullable extends AAggregation<SumFunction> {
        public SumAggregationLongNullable(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingLongNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingLongNullable(source, destination);
        }
    }

    protected static class SumAggregationIntNullable extends AAggregation<SumFunction> {
        public SumAggregationIntNullable(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingIntNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingIntNullable(source, destination);
        }
    }

    /**
     * Double counterpart of SumAggregationLong; both bind methods share one binding type.
     */
    protected static class SumAggregationDouble extends AAggregation<SumFunction> {
        public SumAggregationDouble(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingDouble(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingDouble(source, destination);
        }
    }

    /**
     * Float counterpart of SumAggregationLong; both bind methods share one binding type.
     */
    protected static class SumAggregationFloat extends AAggregation<SumFunction> {
        public SumAggregationFloat(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingFloat(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingFloat(source, destination);
        }
    }

    /**
     * Also chosen for object inputs, so those values must be readable through readDouble.
     */
    protected static class SumAggregationDoubleNullable extends AAggregation<SumFunction> {
        public SumAggregationDoubleNullable(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingDoubleNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingDoubleNullable(source, destination);
        }
    }

    /**
     * Float counterpart of SumAggregationLongNullable.
     */
    protected static class SumAggregationFloatNullable extends AAggregation<SumFunction> {
        public SumAggregationFloatNullable(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            return new SumBindingFloatNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumBindingFloatNullable(source, destination);
        }
    }

    /**
     * Used for numeric array inputs; both bind methods build the vector binding, which adds or
     * subtracts whole vectors element by element.
     */
    protected static class SumAggregationVector extends AAggregation<SumFunction> {
        public SumAggregationVector(String id, SumFunction aggFun, int dataType) {
            super(id, aggFun, dataType);
        }

        @Override
        public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
            // The destination must be a vector writer for the cast to succeed; otherwise binding
            // throws a ClassCastException.
            return new SumVectorAggregationBinding(source, (IVectorArrayWriter) destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
            return new SumVectorAggregationBinding(source, (IVectorArrayWriter) destination);
        }
    }

    /**
     * Accumulates long sums; from indexes the input reader and to indexes the output writer.
     */
    public static class SumBindingLong extends AAggregationBinding {
        /**
         * Source read positions; it may hold raw rows or partial sums, depending on which bind
         * method built the binding.
         */
        protected final IArrayReader input;
        /**
         * Destination whose slots hold the running sums.
         */
        protected final IArrayWriter output;

        protected SumBindingLong(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // Overwrites whatever the slot held, so it seeds a slot rather than adding to it.
            output.writeLong(to, input.readLong(from));
        }

        @Override
        public void aggregate(int from, int to) {
            // Adds onto the current slot value: a slot holding 10 and a source of 7 ends at 17.
            output.addLong(to, input.readLong(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            // Subtracts by adding the negation: a slot holding 17 minus a source of 7 returns to
            // 10, undoing the matching aggregate.
            output.addLong(to, -input.readLong(from));
        }
    }

    /**
     * Int counterpart of SumBindingLong, with the same copy, add and subtract-by-negation rules.
     */
    public static class SumBindingInt extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingInt(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            output.writeInt(to, input.readInt(from));
        }

        @Override
        public void aggregate(int from, int to) {
            output.addInt(to, input.readInt(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            output.addInt(to, -input.readInt(from));
        }
    }

    /**
     * Long sums where source positions may be null; a null source is written through by copy and
     * skipped by aggregate and disaggregate.
     */
    public static class SumBindingLongNullable extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingLongNullable(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // A null source writes null into the slot instead of zero, so the slot keeps its null
            // state after seeding.
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeLong(to, input.readLong(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            // A null source is skipped: with 10 stored, aggregating a null leaves 10, and
            // aggregating 7 gives 17.
            if (!input.isNull(from)) {
                output.addLong(to, input.readLong(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            // Skips null sources for the same reason as aggregate, so a null that added nothing
            // also subtracts nothing.
            if (!input.isNull(from)) {
                output.addLong(to, -input.readLong(from));
            }
        }
    }

    /**
     * Int counterpart of SumBindingLongNullable.
     */
    public static class SumBindingIntNullable extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingIntNullable(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeInt(to, input.readInt(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addInt(to, input.readInt(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addInt(to, -input.readInt(from));
            }
        }
    }

    /**
     * Double counterpart of SumBindingLong.
     */
    public static class SumBindingDouble extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingDouble(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            output.writeDouble(to, input.readDouble(from));
        }

        @Override
        public void aggregate(int from, int to) {
            output.addDouble(to, input.readDouble(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            // Because floating-point addition rounds, adding a value and then adding its negation
            // need not restore the exact earlier total.
            output.addDouble(to, -input.readDouble(from));
        }
    }

    /**
     * Float counterpart of SumBindingDouble, with the same rounding behaviour on disaggregation.
     */
    public static class SumBindingFloat extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingFloat(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            output.writeFloat(to, input.readFloat(from));
        }

        @Override
        public void aggregate(int from, int to) {
            output.addFloat(to, input.readFloat(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            output.addFloat(to, -input.readFloat(from));
        }
    }

    /**
     * Also serves object inputs through SumAggregationDoubleNullable, so a null object is handled
     * exactly like a null double.
     */
    public static class SumBindingDoubleNullable extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingDoubleNullable(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeDouble(to, input.readDouble(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addDouble(to, input.readDouble(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addDouble(to, -input.readDouble(from));
            }
        }
    }

    /**
     * Float counterpart of SumBindingDoubleNullable.
     */
    public static class SumBindingFloatNullable extends AAggregationBinding {
        protected final IArrayReader input;
        protected final IArrayWriter output;

        protected SumBindingFloatNullable(IArrayReader input, IArrayWriter output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeFloat(to, input.readFloat(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addFloat(to, input.readFloat(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addFloat(to, -input.readFloat(from));
            }
        }
    }

}
