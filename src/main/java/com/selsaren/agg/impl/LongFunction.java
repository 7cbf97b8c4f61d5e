/*
 * Sums only the non-negative part of each input, so each contribution is max(0, value) and
 * negative values add nothing. createAggregateChunk picks storage for the running totals and
 * createAggregation picks a matching aggregation class. Both branch the same way on dictionary,
 * array, primitive and remaining types, and accept the same four content types. Each aggregation
 * hands out bindings that read one source row and update one destination slot through copy,
 * aggregate and disaggregate. Removal subtracts the same clamped amount that addition added, so a
 * row added and later removed leaves the total unchanged.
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
import com.selsaren.vector.impl.PositiveVector;

/**
 * Holds no state beyond its key; the same instance is passed into each aggregation it creates as
 * that aggregation's function.
 */
public class LongFunction extends AAggregationFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 2557675987792312967L;

	/** Plugin key */
	public static final String KEY = "LONG";

	/**
	 * Constructor
	 */
	public LongFunction() {
		super(KEY);
	}

	@Override
	public Object key() {
		return KEY;
	}

	@Override
	public IChunk<?> createAggregateChunk(
		int inputDataType,
		int initialCapacity,
		boolean isTransient,
		IAllocationSettings allocationSettings) {
		
		// Transient and non-transient chunks come from different allocators, and each branch below
		// that allocates goes through this one.
		IChunkAllocator allocator = Chunks.allocator(isTransient);
		
		// Dictionary inputs are rejected here and in createAggregation alike, so no chunk is made
		// for an aggregation that cannot be created.
		if (Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}
		else if (Types.isArray(inputDataType)) {
			// Only four array content types are accepted, the same four that createAggregation
			// sends to LongAggregationVector, so a case added here needs the same case there.
			switch (Types.getContentType(inputDataType)) {
			case 48: 
			case 64:
			case 80:
			case 96:
			{
				// The cast relies on the allocator returning a vector chunk for an array type; the
				// boolean chunk stored beside it in ChunkMarkedVector gets the same initial
				// capacity.
				IVectorChunk chunk = (IVectorChunk) allocator.allocateChunk(inputDataType, initialCapacity, allocationSettings);
				return new ChunkMarkedVector(chunk, allocator.allocateChunkBoolean(initialCapacity));
			}
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		} else if (Types.isPrimitive(inputDataType)) {
			// The totals chunk keeps the input's nullability, so a nullable input gets totals that
			// can hold the null that the nullable bindings write in copy.
			boolean nullable = Types.isNullable(inputDataType);
			// Each content type gets a chunk of matching kind, e.g. content type 64 gets a long
			// chunk, which LongBindingLong and LongBindingLongNullable then fill through writeLong
			// and addLong.
			switch (Types.getContentType(inputDataType)) {
			case 48:
				return allocator.allocateChunkInteger(initialCapacity, nullable);
			case 64:
				return allocator.allocateChunkLong(initialCapacity, nullable);
			case 80:
				return allocator.allocateChunkFloat(initialCapacity, nullable);
			case 96:
				return allocator.allocateChunkDouble(initialCapacity, nullable);
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		}
		else {
			// Always nullable
			return allocator.allocateChunkDouble(initialCapacity, true);
		}

	}

	/**
	 * Must mirror createAggregateChunk case for case, because the bindings chosen here write into
	 * the chunk chosen there; e.g. a type that is neither dictionary, array nor primitive gets
	 * LongAggregationDoubleNullable, whose bindings call writeDouble, addDouble and write(null) on
	 * the nullable double chunk made for that type.
	 */
	@Override
	public IAggregation createAggregation(String reference, int inputDataType) {
		if (Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}
		else if (Types.isArray(inputDataType)) {
			switch (Types.getContentType(inputDataType)) {
			case 48: 
			case 64:
			case 80:
			case 96:  
				// All four array content types share one vector aggregation; the data type is
				// passed on to it instead of selecting a class per content type.
				return new LongAggregationVector(reference, this, inputDataType);
			default:
				throw unsupportedInputDataType(inputDataType);
			}
		} else if (Types.isPrimitive(inputDataType)) {
			// Nullable inputs get the nullable classes, whose bindings test isNull before each
			// read; the non-nullable classes read every row directly.
			if(Types.isNullable(inputDataType)) {
				switch (Types.getContentType(inputDataType)) {
				case 48: 
					return new LongAggregationIntNullable(reference, this, inputDataType);
				case 64:
					return new LongAggregationLongNullable(reference, this, inputDataType);
				case 80:
					return new LongAggregationFloatNullable(reference, this, inputDataType);
				case 96:  
					return new LongAggregationDoubleNullable(reference, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			}
			else {
				switch (Types.getContentType(inputDataType)) {
				case 48: 
					return new LongAggregationInt(reference, this, inputDataType);
				case 64:
					return new LongAggregationLong(reference, this, inputDataType);
				case 80:
					return new LongAggregationFloat(reference, this, inputDataType);
				case 96:  
					return new LongAggregationDouble(reference, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			}
		}
		else {
			// Always nullable
			return new LongAggregationDoubleNullable(reference, this, inputDataType);
		}
	}

	// =========================================================================
	// Scalar Aggregations
	// =========================================================================

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationLong extends AAggregation<LongFunction> {
		public LongAggregationLong(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		/**
		 * Source rows and already built aggregates use the same binding: partial totals are sums
		 * of clamped values and so not negative, which makes clamping them again a no-op and
		 * merging plain addition.
		 */
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingLong(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationInt extends AAggregation<LongFunction> {
		public LongAggregationInt(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		/**
		 * Uses the int binding to match the integer chunk that createAggregateChunk allocates for
		 * content type 48.
		 */
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingInt(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationLongNullable extends AAggregation<LongFunction> {
		public LongAggregationLongNullable(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingLongNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingLongNullable(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationIntNullable extends AAggregation<LongFunction> {
		public LongAggregationIntNullable(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		/**
		 * Uses the nullable int binding, so null rows neither raise nor lower the int total.
		 */
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingIntNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingIntNullable(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationDouble extends AAggregation<LongFunction> {
		public LongAggregationDouble(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		/**
		 * Uses the double binding to match the double chunk allocated for content type 96.
		 */
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingDouble(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationFloat extends AAggregation<LongFunction> {
		public LongAggregationFloat(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingFloat(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationDoubleNullable extends AAggregation<LongFunction> {
		public LongAggregationDoubleNullable(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingDoubleNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingDoubleNullable(source, destination);
		}
	}

	/**
	 * Default implementation for scalar values.
	 */
	static protected class LongAggregationFloatNullable extends AAggregation<LongFunction> {
		public LongAggregationFloatNullable(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new LongBindingFloatNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new LongBindingFloatNullable(source, destination);
		}
	}

	// =========================================================================
	// Vector Aggregation
	// =========================================================================

	/** Aggregates vectors:  vector + vector */
	static protected class LongAggregationVector extends AAggregation<LongFunction> {
		public LongAggregationVector(
				String reference,
				LongFunction aggFun,
				int dataType) {
			super(reference, aggFun, dataType);
		}

		/**
		 * Incoming source vectors go through LongBindingVector, which wraps each one in a
		 * PositiveVector; aggregates being merged were already built from such wrapped sources, so
		 * they use the plain vector sum binding.
		 */
		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// The cast assumes the destination writer is a vector writer, as it is for the array
			// types this class is created for.
			return new LongBindingVector(source, (IVectorArrayWriter) destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter aggregates) {
			return new SumVectorAggregationBinding(source, (IVectorArrayWriter) aggregates);
		}
	}

	// =========================================================================
	// Elimination of Negative Values
	// =========================================================================

	/** aggregate = max(0, value) */
	static protected class LongBindingLong extends AAggregationBinding {
		/**
		 * The source column, read at the from index; output is the totals column, written at the
		 * to index.
		 */
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 * 
		 * @param input
		 * @param output
		 */
		protected LongBindingLong(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * Sets the slot to the first clamped contribution instead of adding to it, e.g. an input
		 * of -4 writes 0 and an input of 9 writes 9.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			output.writeLong(to, Math.max(0, input.readLong(from)));
		}

		/**
		 * Adds the clamped value, e.g. inputs 5, -3 and 2 give 5 + 0 + 2 = 7.
		 */
		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			output.addLong(to, Math.max(0, input.readLong(from)));
		}

		/**
		 * Subtracts exactly what aggregate added for the same row, so removing the -3 above
		 * subtracts 0 and the total stays 7; subtracting the raw value would raise it to 10
		 * instead.
		 */
		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			output.addLong(to, -Math.max(0, input.readLong(from)));
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingInt extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 * 
		 * @param input
		 * @param output
		 */
		protected LongBindingInt(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * Math.max(int, int) stays an int, so writeInt receives the clamped value with no cast,
		 * e.g. -1 becomes 0.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			output.writeInt(to, Math.max(0, input.readInt(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			output.addInt(to, Math.max(0, input.readInt(from)));
		}

		/**
		 * Negating the clamped int keeps add and remove paired the same way as in LongBindingLong.
		 */
		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			output.addInt(to, -Math.max(0, input.readInt(from)));
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingLongNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 * 
		 * @param input
		 * @param output
		 */
		protected LongBindingLongNullable(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * A null source row makes the slot null instead of writing 0; a non-null row is clamped as
		 * in LongBindingLong.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			if (input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeLong(to, Math.max(0, input.readLong(from)));
			}
		}

		/**
		 * Null rows are skipped entirely, and disaggregate skips the same rows, so adding then
		 * removing any row, null or not, leaves the total as it was.
		 */
		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				// input is not null
				output.addLong(to, Math.max(0, input.readLong(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				// input is not null
				output.addLong(to, -Math.max(0, input.readLong(from)));
			}
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingIntNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 * 
		 * @param input
		 * @param output
		 */
		protected LongBindingIntNullable(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * Same null handling as LongBindingLongNullable, applied to int reads and writes.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			if (input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeInt(to, Math.max(0, input.readInt(from)));
			}
		}

		/**
		 * Nulls are skipped; non-null ints add their clamped value, e.g. -8 adds 0.
		 */
		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				// input is not null
				output.addInt(to, Math.max(0, input.readInt(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				// input is not null
				output.addInt(to, -Math.max(0, input.readInt(from)));
			}
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingDouble extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 * 
		 * @param input
		 * @param output
		 */
		protected LongBindingDouble(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * Math.max(0, double) widens the 0 to 0.0, so e.g. -2.5 is written as 0.0 and 1.5 as 1.5.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			output.writeDouble(to, Math.max(0, input.readDouble(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			output.addDouble(to, Math.max(0, input.readDouble(from)));
		}

		/**
		 * Removes the same clamped double that aggregate added, e.g. 1.5 lowers the total by 1.5
		 * and -2.5 leaves it unchanged.
		 */
		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			output.addDouble(to, -Math.max(0, input.readDouble(from)));
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingFloat extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 * 
		 * @param input
		 * @param output
		 */
		protected LongBindingFloat(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * Math.max(0, float) returns a float, so writeFloat and addFloat receive the clamped value
		 * without widening to double.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			output.writeFloat(to, Math.max(0, input.readFloat(from)));
		}

		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			output.addFloat(to, Math.max(0, input.readFloat(from)));
		}

		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			output.addFloat(to, -Math.max(0, input.readFloat(from)));
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingDoubleNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 *
		 * @param input
		 * @param output
		 */
		protected LongBindingDoubleNullable(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * A null source row writes null; a non-null row is clamped as in LongBindingDouble.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			if (input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeDouble(to, Math.max(0, input.readDouble(from)));
			}
		}

		/**
		 * Skips nulls so they never change the total, matching the skip in disaggregate.
		 */
		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				output.addDouble(to, Math.max(0, input.readDouble(from)));
			}
		}

		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				output.addDouble(to, -Math.max(0, input.readDouble(from)));
			}
		}
	}

	/** aggregate = max(0, value) */
	static protected class LongBindingFloatNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 *
		 * @param input
		 * @param output
		 */
		protected LongBindingFloatNullable(IArrayReader input, IArrayWriter output) {
			super();
			this.input = input;
			this.output = output;
		}

		/**
		 * A null source row writes null; a non-null float is clamped before writeFloat.
		 */
		@Override
		public void copy(int from, int to) {
			// Type is primitive
			if (input.isNull(from)) {
				output.write(to, null);
			} else {
				output.writeFloat(to, Math.max(0, input.readFloat(from)));
			}
		}

		@Override
		public void aggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				output.addFloat(to, Math.max(0, input.readFloat(from)));
			}
		}

		/**
		 * Skips the same null rows as aggregate, so removal undoes exactly what was added.
		 */
		@Override
		public void disaggregate(int from, int to) {
			// Type is primitive
			if (!input.isNull(from)) {
				output.addFloat(to, -Math.max(0, input.readFloat(from)));
			}
		}
	}

	
	/** vector.plusPositiveValues(source) */
	public static class LongBindingVector extends SumVectorAggregationBinding {

		/**
		 * Constructor
		 * 
		 * @param input
		 * @param output
		 */
		public LongBindingVector(IArrayReader input, IVectorArrayWriter output) {
			super(input, output);
		}

		/**
		 * Each incoming vector is wrapped in a PositiveVector; a null source gives a null
		 * contribution rather than a wrapper.
		 */
		@Override
		protected IVector sourceToAggregate(IVector source) {
			if (source == null)
				return null;
			else
				return new PositiveVector(source);
		}

		/**
		 * Skips the clone only when the existing aggregate is a PositiveVector wrapping the very
		 * vector being removed; every other case follows the superclass rule.
		 */
		@Override
		protected boolean mustCloneAggregateWhileDisaggregating(int writePos, IVector clone, IVector existingAgg) {
			if (existingAgg instanceof PositiveVector) {
				IVector underlying = ((PositiveVector) existingAgg).getUnderlying();
				if (clone == underlying) // no need to clone (see safeDisaggregate)
					return false;
			}
			return super.mustCloneAggregateWhileDisaggregating(writePos, clone, existingAgg);
		}

		/**
		 * Tests the same identity case as mustCloneAggregateWhileDisaggregating, so a clone
		 * skipped there is never passed on to the superclass subtraction here.
		 */
		@Override
		protected IVector safeDisaggregate(int writePos, IVector clone, IVector undisaggregateAgg) {
			if (undisaggregateAgg instanceof PositiveVector) {
				IVector underlyingAgg = ((PositiveVector) undisaggregateAgg).getUnderlying();
				if (clone == underlyingAgg)
					return null; // safeDisaggregate + set is superfluous, the input
									// will be correctly disaggregated by PositiveVector
			}
			return super.safeDisaggregate(writePos, clone, undisaggregateAgg);
		}

		/**
		 * Addition and subtraction both use the positive-values variants of the vector operations,
		 * keeping plus and minus paired the way aggregate and disaggregate are in the scalar
		 * bindings.
		 */
		@Override
		protected void plus(IVector src, IVector target) {
			target.plusPositiveValues(src);
		}

		@Override
		protected void minus(IVector src, IVector target) {
			target.minusPositiveValues(src);
		}

	}

}
