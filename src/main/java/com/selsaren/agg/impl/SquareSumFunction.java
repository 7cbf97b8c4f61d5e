/*
 * Builds the per-type machinery for a sum-of-squares aggregation over typed columnar chunks.
 * createAggregateChunk allocates the destination chunk, and createAggregation returns a matching
 * aggregation object. Both reject dictionary, array and unlisted primitive content types, and send
 * every other non-primitive type to nullable double. Each aggregation binds raw source rows to
 * bindings that square values before adding them. It binds already-computed aggregates to
 * SumFunction bindings, because partial sums of squares combine by plain addition.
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

public class SquareSumFunction extends AAggregationFunction {
	private static final long serialVersionUID = 2557675987792312967L;
	/**
	 * Passed to the super constructor and also returned by key(), so both report the same
	 * identity.
	 */
	public static final String KEY = "SQ_SUM";

	public SquareSumFunction() {
		super(KEY);
	}

	@Override
	public Object key() {
		return KEY;
	}

	/**
	 * Checks run in order: dictionary, then array, then primitive, so a type that is none of these
	 * ends with a nullable double chunk. For primitives, the chunk's nullability follows the input
	 * type. The element type chosen here must match what createAggregation's bindings read and
	 * write for the same input type.
	 */
	@Override
	public IChunk<?> createAggregateChunk(int inputDataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		final IChunkAllocator allocator = Chunks.allocator(isTransient);
		
		// Dictionary
		if(Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}
		
		// Array
		if(Types.isArray(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}
		
		// Primitive
		if(Types.isPrimitive(inputDataType)) {
			final boolean nullable = Types.isNullable(inputDataType);
			switch(Types.getContentType(inputDataType)) {
			// Content types 48 and 64 share a long chunk and the same long bindings, so both are
			// summed as long.
			case 48:
				return allocator.allocateChunkLong(chunkSize, nullable);
			case 64:
				return allocator.allocateChunkLong(chunkSize, nullable);
			// Float inputs keep a float sum, so precision and range are those of float rather than
			// double.
			case 80:
				return allocator.allocateChunkFloat(chunkSize, nullable);
			case 96:
				return allocator.allocateChunkDouble(chunkSize, nullable);
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		}

		// Default (Object)
		return allocator.allocateChunkDouble(chunkSize, true);
	}

	/**
	 * Mirrors createAggregateChunk case for case: the aggregation chosen must use the element type
	 * and nullability of the chunk allocated for the same input. For example, a nullable content
	 * type 96 gets a nullable double chunk and SquareSumAggregationDoubleNullable, and object
	 * inputs also fall to that nullable double class.
	 */
	@Override
	public IAggregation createAggregation(final String id, final int inputDataType) {
		// Dictionary
		if(Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}
		
		// Array
		if(Types.isArray(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}
		
		// Primitive
		if(Types.isPrimitive(inputDataType)) {
			// Nullable variants test isNull before every read, while the non-nullable ones read
			// every row unconditionally.
			if(Types.isNullable(inputDataType)) {
				switch(Types.getContentType(inputDataType)) {
				case 48:
					return new SquareSumAggregationLongNullable(id, this, inputDataType);
				case 64:
					return new SquareSumAggregationLongNullable(id, this, inputDataType);
				case 80:
					return new SquareSumAggregationFloatNullable(id, this, inputDataType);
				case 96:
					return new SquareSumAggregationDoubleNullable(id, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			} else {
				switch(Types.getContentType(inputDataType)) {
				case 48:
					return new SquareSumAggregationLong(id, this, inputDataType);
				case 64:
					return new SquareSumAggregationLong(id, this, inputDataType);
				case 80:
					return new SquareSumAggregationFloat(id, this, inputDataType);
				case 96:
					return new SquareSumAggregationDouble(id, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			}
		}

		// Default (Object)
		return new SquareSumAggregationDoubleNullable(id, this, inputDataType);
	}

	/**
	 * Squares raw rows through SquareSumBindingLong and merges rows that already hold sums of
	 * squares with a plain long sum.
	 */
	protected static class SquareSumAggregationLong extends AAggregation<SquareSumFunction> {
		public SquareSumAggregationLong(String id, SquareSumFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// Merging must not square again: partials 1²+2²=5 and 3²=9 combine to 14, not 25+81.
			return new SumFunction.SumBindingLong(source, destination);
		}
	}

	/**
	 * Same split as the long variant, with null-aware bindings on both paths.
	 */
	protected static class SquareSumAggregationLongNullable extends AAggregation<SquareSumFunction> {
		public SquareSumAggregationLongNullable(String id, SquareSumFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingLongNullable(source, destination);
		}
	}

	/**
	 * Double counterpart of SquareSumAggregationLong.
	 */
	protected static class SquareSumAggregationDouble extends AAggregation<SquareSumFunction> {
		public SquareSumAggregationDouble(String id, SquareSumFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingDouble(source, destination);
		}
	}

	/**
	 * Float counterpart: squares and merged sums both stay in float arithmetic.
	 */
	protected static class SquareSumAggregationFloat extends AAggregation<SquareSumFunction> {
		public SquareSumAggregationFloat(String id, SquareSumFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingFloat(source, destination);
		}
	}

	/**
	 * Also serves non-primitive inputs, which createAggregation routes here.
	 */
	protected static class SquareSumAggregationDoubleNullable extends AAggregation<SquareSumFunction> {
		public SquareSumAggregationDoubleNullable(String id, SquareSumFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingDoubleNullable(source, destination);
		}
	}

	/**
	 * Null-aware float variant; null source rows and null aggregates leave the destination
	 * untouched when added.
	 */
	protected static class SquareSumAggregationFloatNullable extends AAggregation<SquareSumFunction> {
		public SquareSumAggregationFloatNullable(String id, SquareSumFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new SquareSumBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new SumFunction.SumBindingFloatNullable(source, destination);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//// BINDINGS
	//////////////////////////////////////////////////////////////////////////////

	public static class SquareSumBindingLong extends AAggregationBinding {
		/**
		 * Row source for squaring; rows are addressed by the from index.
		 */
		protected final IArrayReader input;
		/**
		 * Destination aggregate chunk; rows are addressed by the to index.
		 */
		protected final IArrayWriter output;

		protected SquareSumBindingLong(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// copy overwrites the destination with one square, starting a fresh aggregate, whereas
			// aggregate adds onto the existing value.
			final long in = input.readLong(from);
			// Long multiplication wraps silently on overflow: any magnitude above about 3.04e9
			// squares past Long.MAX_VALUE.
			output.writeLong(to, in * in);
		}

		@Override
		public void aggregate(int from, int to) {
			final long in = input.readLong(from);
			output.addLong(to, in * in);
		}

		@Override
		public void disaggregate(int from, int to) {
			final long in = input.readLong(from);
			// Unary minus binds first, so this adds (-in)*in, which equals -(in*in) even when
			// wrapped. For example, in=3 adds -9, cancelling an earlier aggregate of the same row.
			output.addLong(to, -in * in);
		}
	}

	public static class SquareSumBindingLongNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingLongNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// A null source row copies through as null rather than as a square of zero.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				final long in = input.readLong(from);
				output.writeLong(to, in * in);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			// Null rows are skipped here and in disaggregate alike, so adding then removing a null
			// row leaves the destination as it was.
			if(!input.isNull(from)) {
				final long in = input.readLong(from);
				output.addLong(to, in * in);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if(!input.isNull(from)) {
				final long in = input.readLong(from);
				output.addLong(to, -in * in);
			}
		}
	}

	public static class SquareSumBindingDouble extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingDouble(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Double squares do not wrap; magnitudes above about 1.34e154 square to infinity.
			final double in = input.readDouble(from);
			output.writeDouble(to, in * in);
		}

		@Override
		public void aggregate(int from, int to) {
			final double in = input.readDouble(from);
			output.addDouble(to, in * in);
		}

		@Override
		public void disaggregate(int from, int to) {
			final double in = input.readDouble(from);
			// Removing a row subtracts the same square it added, but floating-point rounding means
			// the sum may differ in its last bits from never having added it.
			output.addDouble(to, -in * in);
		}
	}

	public static class SquareSumBindingFloat extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingFloat(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Float squares reach infinity for magnitudes above about 1.84e19.
			final float in = input.readFloat(from);
			output.writeFloat(to, in * in);
		}

		@Override
		public void aggregate(int from, int to) {
			final float in = input.readFloat(from);
			output.addFloat(to, in * in);
		}

		@Override
		public void disaggregate(int from, int to) {
			final float in = input.readFloat(from);
			// Same cancellation as the long variant: in=2.5f adds -6.25f.
			output.addFloat(to, -in * in);
		}
	}

	public static class SquareSumBindingDoubleNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingDoubleNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Null propagates to the destination instead of writing 0.0.
			if (input.isNull(from)) {
				output.write(to, null);
			} else {
				final double in = input.readDouble(from);
				output.writeDouble(to, in * in);
			}
		}

		@Override
		public void aggregate(int from, int to) {
			// Only non-null rows contribute; a null row neither adds nor later subtracts anything.
			if (!input.isNull(from)) {
				final double in = input.readDouble(from);
				output.addDouble(to, in * in);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			if (!input.isNull(from)) {
				final double in = input.readDouble(from);
				output.addDouble(to, -in * in);
			}
		}
	}

	public static class SquareSumBindingFloatNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		protected SquareSumBindingFloatNullable(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int from, int to) {
			// Null propagates as null, matching the nullable float chunk that createAggregateChunk
			// allocates for nullable content type 80.
			if(input.isNull(from)) {
				output.write(to, null);
			} else {
				final float in = input.readFloat(from);
				output.writeFloat(to, in * in);
			}
		}
		
		@Override
		public void aggregate(int from, int to) {
			// Null rows are ignored, so a group of only nulls receives no addFloat calls at all.
			if(!input.isNull(from)) {
				final float in = input.readFloat(from);
				output.addFloat(to, in * in);
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// The same null test as aggregate keeps removals symmetric with additions.
			if(!input.isNull(from)) {
				final float in = input.readFloat(from);
				output.addFloat(to, -in * in);
			}
		}
	}
}
