/*
 * Computes an aggregation that sums the negative part of each value, min(0, x), so positive inputs
 * add nothing. From the input data type the function picks both the chunk that stores the
 * aggregates and the aggregation object. Each aggregation then creates bindings that copy, add or
 * remove one source row into one aggregate row. Primitive int, long, float and double columns get
 * plain or null-skipping bindings, and array columns get a vector binding built on the sum
 * binding. Other non-dictionary types are handled as nullable doubles, while dictionary types and
 * unknown content codes throw.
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
import com.selsaren.vector.IVector;
import com.selsaren.vector.impl.NegativeVector;

public class ShortFunction extends AAggregationFunction {

	private static final long serialVersionUID = 2557675987792312967L;

	/**
	 * Name of the function, passed to the parent constructor and also returned by key().
	 */
	public static final String KEY = "SHORT";

	public ShortFunction() {
		super(KEY);
	}

	@Override
	public Object key() {
		return KEY;
	}

	@Override
	public IChunk<?> createAggregateChunk(final int inputDataType, final int chunkSize, final boolean transientChunk, final IAllocationSettings allocationSettings) {
		// transientChunk only selects the allocator; the kind and width of the chunk depend on the
		// data type alone.
		final IChunkAllocator allocator = Chunks.allocator(transientChunk);
		// The dictionary test comes first, so a dictionary type is rejected even if it would also
		// pass the array or primitive test. createAggregation tests in the same order, which keeps
		// the chunk and the aggregation built for one type in step.
		if(Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		} else if(Types.isArray(inputDataType)) {
			switch (Types.getContentType(inputDataType)) {
			// These are the four content codes that the primitive branch below maps to int, long,
			// float and double chunks. Arrays with any other element code are rejected.
			case 48:
			case 64:
			case 80:
			case 96:
				// The cast relies on the allocator returning a vector chunk for an array type. The
				// boolean chunk paired with it is allocated with the same chunkSize.
				final IVectorChunk vectorChunk = (IVectorChunk)allocator.allocateChunk(inputDataType, chunkSize, allocationSettings);
				return new ChunkMarkedVector(vectorChunk, allocator.allocateChunkBoolean(chunkSize));
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		} else if(Types.isPrimitive(inputDataType)){
			// Nullability is carried over from the input, so a non-nullable int column gets a
			// non-nullable int aggregate chunk, and its binding below never writes null.
			final boolean nullable = Types.isNullable(inputDataType);
			switch (Types.getContentType(inputDataType)) {
			case 48:
				return allocator.allocateChunkInteger(chunkSize, nullable);
			case 64:
				return allocator.allocateChunkLong(chunkSize, nullable);
			case 80:
				return allocator.allocateChunkFloat(chunkSize, nullable);
			case 96:
				return allocator.allocateChunkDouble(chunkSize, nullable);
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		} else {
			// Non-primitive input: nullable doubles
			return allocator.allocateChunkDouble(chunkSize, true);
		}
	}

	@Override
	public IAggregation createAggregation(final String columnName, final int inputDataType) {
		// Mirrors createAggregateChunk case by case, so each binding writes with the width of the
		// chunk chosen there. For example, content code 64 gives a long chunk and
		// ShortAggregationLong, whose binding calls writeLong and addLong.
		if(Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		} else if(Types.isArray(inputDataType)) {
			switch (Types.getContentType(inputDataType)) {
			case 48:
			case 64:
			case 80:
			case 96:
				return new ShortAggregationVector(columnName, this, inputDataType);
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		} else if(Types.isPrimitive(inputDataType)){
			// Nullable types are split off first because their bindings test isNull before
			// reading, while the non-nullable switch below reads every row directly.
			if(Types.isNullable(inputDataType)) {
				switch (Types.getContentType(inputDataType)) {
				case 48:
					return new ShortAggregationIntNullable(columnName, this, inputDataType);
				case 64:
					return new ShortAggregationLongNullable(columnName, this, inputDataType);
				case 80:
					return new ShortAggregationFloatNullable(columnName, this, inputDataType);
				case 96:
					return new ShortAggregationDoubleNullable(columnName, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			}
			switch (Types.getContentType(inputDataType)) {
			case 48:
				return new ShortAggregationInt(columnName, this, inputDataType);
			case 64:
				return new ShortAggregationLong(columnName, this, inputDataType);
			case 80:
				return new ShortAggregationFloat(columnName, this, inputDataType);
			case 96:
				return new ShortAggregationDouble(columnName, this, inputDataType);
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		} else {
			// Non-primitive input: nullable doubles
			return new ShortAggregationDoubleNullable(columnName, this, inputDataType);
		}
	}

	/*
	 * Aggregations
	 */

	protected  static class ShortAggregationLong extends AAggregation<ShortFunction> {

		public ShortAggregationLong(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingLong(source, destination);
		}

		/**
		 * Aggregates are merged with the same binding as source rows. An aggregate is a sum of
		 * terms no greater than zero, so it is itself at most zero and min(0, a) returns it
		 * unchanged. Example: merging aggregates -5 and -2 gives min(0, -5) + min(0, -2) = -7.
		 */
		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingLong(source, destination);
		}

	}

	/**
	 * Same pairing as the long variant, with int reads and writes for both source rows and
	 * aggregates.
	 */
	protected static class ShortAggregationInt extends AAggregation<ShortFunction> {

		public ShortAggregationInt(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingInt(source, destination);
		}

	}

	/**
	 * Uses the null-skipping binding for aggregates too, so a null aggregate merged into another
	 * is ignored instead of being read as a number.
	 */
	protected static class ShortAggregationLongNullable extends AAggregation<ShortFunction> {

		public ShortAggregationLongNullable(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingLongNullable(source, destination);
		}

	}

	protected static class ShortAggregationIntNullable extends AAggregation<ShortFunction> {

		public ShortAggregationIntNullable(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingIntNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingIntNullable(source, destination);
		}

	}

	protected static class ShortAggregationDouble extends AAggregation<ShortFunction> {

		public ShortAggregationDouble(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingDouble(source, destination);
		}

	}

	protected static class ShortAggregationFloat extends AAggregation<ShortFunction> {

		public ShortAggregationFloat(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingFloat(source, destination);
		}

	}

	/**
	 * Chosen for nullable primitive doubles and also for every input that is neither dictionary,
	 * array nor primitive, matching the nullable double chunk that createAggregateChunk allocates
	 * for that case.
	 */
	protected static class ShortAggregationDoubleNullable extends AAggregation<ShortFunction> {

		public ShortAggregationDoubleNullable(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingDoubleNullable(source, destination);
		}

	}

	protected static class ShortAggregationFloatNullable extends AAggregation<ShortFunction> {

		public ShortAggregationFloatNullable(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter destination) {
			return new ShortBindingFloatNullable(source, destination);
		}

	}

	protected static class ShortAggregationVector extends AAggregation<ShortFunction> {

		public ShortAggregationVector(final String columnName, final ShortFunction aggregationFunction, final int inputDataType) {
			super(columnName, aggregationFunction, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(final IArrayReader source, final IArrayWriter aggregates) {
			// The cast requires the aggregate writer to be a vector writer, which matches the
			// vector chunk built in the array branch of createAggregateChunk.
			return new ShortBindingVector(source, (IVectorArrayWriter)aggregates);
		}

		@Override
		public IAggregationBinding bindAggregates(final IArrayReader source, final IArrayWriter aggregates) {
			// Unlike source rows, aggregate vectors are merged by the plain sum binding. They were
			// built through ShortBindingVector, whose plus keeps only negative values, so they are
			// added as they are.
			return new SumVectorAggregationBinding(source, (IVectorArrayWriter)aggregates);
		}

	}

	/*
	 * Bindings
	 */

	protected static class ShortBindingLong extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingLong(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Overwrites instead of adding, so whatever was at position to is discarded. Input 5
			// writes 0, and input -3 writes -3.
			output.writeLong(to, Math.min(0, input.readLong(from)));
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Adds only the negative part. Starting from an aggregate of -3, input 4 leaves -3 + 0
			// = -3, then input -2 gives -5.
			output.addLong(to, Math.min(0, input.readLong(from)));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			// Reverses aggregate by adding the negated negative part. Removing -2 from -5 adds 2,
			// giving -3, and removing a positive input adds 0.
			output.addLong(to, -Math.min(0, input.readLong(from)));
		}
		
	}

	protected static class ShortBindingInt extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingInt(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Same steps as the long binding. Math.min(0, x) picks the int overload here, so the
			// value is never widened.
			output.writeInt(to, Math.min(0, input.readInt(from)));
		}

		@Override
		public void aggregate(final int from, final int to) {
			output.addInt(to, Math.min(0, input.readInt(from)));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			output.addInt(to, -Math.min(0, input.readInt(from)));
		}
		
	}
	
	protected static class ShortBindingLongNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingLongNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// A null row is copied as null rather than as 0, so the aggregate position keeps the
			// absence of a value instead of a zero.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeLong(to, Math.min(0, input.readLong(from)));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			// Null rows are skipped here and in disaggregate alike. Removing a null row therefore
			// takes away nothing, just as adding it put nothing in.
			if(!input.isNull(from)) {
				output.addLong(to, Math.min(0, input.readLong(from)));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addLong(to, -Math.min(0, input.readLong(from)));
			}
		}
		
	}

	protected static class ShortBindingIntNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingIntNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Same null handling as the nullable long binding, with int reads and writes.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeInt(to, Math.min(0, input.readInt(from)));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addInt(to, Math.min(0, input.readInt(from)));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addInt(to, -Math.min(0, input.readInt(from)));
			}
		}
		
	}

	protected static class ShortBindingDouble extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingDouble(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Math.min on doubles passes NaN through, so a NaN input makes the aggregate NaN. It
			// also orders -0.0 below 0.0, so an input of -0.0 is kept as -0.0.
			output.writeDouble(to, Math.min(0, input.readDouble(from)));
		}

		@Override
		public void aggregate(final int from, final int to) {
			output.addDouble(to, Math.min(0, input.readDouble(from)));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			output.addDouble(to, -Math.min(0, input.readDouble(from)));
		}
		
	}

	protected static class ShortBindingFloat extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingFloat(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// The literal 0 is widened to float, so the float overload of Math.min is used and the
			// result stays a float without a cast.
			output.writeFloat(to, Math.min(0, input.readFloat(from)));
		}

		@Override
		public void aggregate(final int from, final int to) {
			output.addFloat(to, Math.min(0, input.readFloat(from)));
		}

		@Override
		public void disaggregate(final int from, final int to) {
			output.addFloat(to, -Math.min(0, input.readFloat(from)));
		}
		
	}

	protected static class ShortBindingDoubleNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingDoubleNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Same null handling as the other nullable bindings, with double reads and writes and
			// the NaN behaviour of Math.min.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeDouble(to, Math.min(0, input.readDouble(from)));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addDouble(to, Math.min(0, input.readDouble(from)));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addDouble(to, -Math.min(0, input.readDouble(from)));
			}
		}
		
	}
	
	protected static class ShortBindingFloatNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		
		protected ShortBindingFloatNullable(final IArrayReader input, final IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(final int from, final int to) {
			// Same null handling as the other nullable bindings, with float reads and writes.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeFloat(to, Math.min(0, input.readFloat(from)));
			}
		}

		@Override
		public void aggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addFloat(to, Math.min(0, input.readFloat(from)));
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if(!input.isNull(from)) {
				output.addFloat(to, -Math.min(0, input.readFloat(from)));
			}
		}
		
	}

	/**
	 * Keeps the parent's vector sum logic and overrides only how a source vector becomes an
	 * aggregate, how vectors are added and removed, and one shortcut for removing the vector an
	 * aggregate directly wraps.
	 */
	public static class ShortBindingVector extends SumVectorAggregationBinding {
		
		public ShortBindingVector(final IArrayReader input, final IVectorArrayWriter output) {
			super(input, output);
		}
		
		/**
		 * Wraps the specified vector in a {@link NegativeVector}
		 * @param from a vector, may be null
		 * @return the wrapping vector, or null if the vector is null
		 */
		@Override
		protected IVector sourceToAggregate(final IVector from) {
			return from == null ? null : new NegativeVector(from);
		}

		/**
		 * Returns whether the aggregate must be cloned while disaggregating
		 * @param toPosition position of the aggregate
		 * @param from the disaggregated vector
		 * @param to the aggregate
		 * @return false if the aggregate directly wraps the disaggregated vector, otherwise the parent's answer
		 */
		@Override
		protected boolean mustCloneAggregateWhileDisaggregating(final int toPosition, final IVector from, final IVector to) {
			// The test is by identity, not equality. Only the very instance wrapped by
			// sourceToAggregate takes this shortcut, and an equal but distinct vector goes through
			// the parent.
			if(to instanceof NegativeVector && from == ((NegativeVector) to).getUnderlying()) {
				return false;
			} else {
				return super.mustCloneAggregateWhileDisaggregating(toPosition, from, to);
			}
		}
		
		/**
		 * Disaggregates a vector from the aggregate
		 * @param toPosition position of the aggregate
		 * @param from the disaggregated vector
		 * @param to the aggregate
		 * @return null if the aggregate directly wraps the disaggregated vector, otherwise the disaggregated vector
		 */
		@Override
		protected IVector safeDisaggregate(final int toPosition, final IVector from, final IVector to) {
			// Uses the same identity test as mustCloneAggregateWhileDisaggregating, so the case
			// that skips cloning is exactly the case that skips subtraction. Changing one test
			// without the other would break that pairing.
			if(to instanceof NegativeVector && from == ((NegativeVector) to).getUnderlying()) {
				return null;
			} else {
				return super.safeDisaggregate(toPosition, from, to);
			}
		}
		
		/**
		 * Adds the negative values of the first vector to the second one
		 * @param from a vector
		 * @param to another vector, will be mutated
		 */
		@Override
		protected void plus(final IVector from, final IVector to) {
			// from holds raw source values; only its negative entries reach to, matching min(0, x)
			// in the scalar bindings.
			to.plusNegativeValues(from);
		}

		/**
		 * Subtracts the negative values of the first vector from the second one
		 * @param from a vector
		 * @param to another vector, will be mutated
		 */
		@Override
		protected void minus(final IVector from, final IVector to) {
			// Works on the same negative entries that plus adds, so a plus followed by a minus of
			// one vector removes that vector's contribution, like disaggregate in the scalar
			// bindings.
			to.minusNegativeValues(from);
		}

	}

}
