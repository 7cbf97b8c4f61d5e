/*
 * Computes running products of column values: the function picks a storage chunk and an
 * aggregation class from the input type code, and each aggregation hands out a binding that
 * multiplies source rows into destination rows. createAggregateChunk and createAggregation branch
 * on the same type tests, so each supported type gets a chunk whose storage matches the long,
 * float or double reads and writes of its binding. Nullable bindings skip null inputs and treat a
 * null destination as 1, while the plain bindings multiply whatever the destination holds.
 * disaggregate undoes one aggregate step by dividing, and copy moves a value across unchanged.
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
 * Holds no state beyond its key; the key handed to the superclass and the one returned by key()
 * are the same constant.
 */
public class MultiplyFunction extends AAggregationFunction {

	private static final long serialVersionUID = -8183930441865805472L;
	public static final String PLUGIN_KEY = "MULTIPLY";
	
	public MultiplyFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	
	@Override
	public IChunk<?> createAggregateChunk(int aggregateType, int chunkSize, boolean transientAllocator, IAllocationSettings settings) {
		// The transient flag only selects which allocator builds the chunk; the type checks below
		// decide what kind of chunk it is.
		IChunkAllocator allocator = Chunks.allocator(transientAllocator);
		// Dictionary and array types are rejected here and again in createAggregation, so both
		// methods must accept the same set of types.
		if(Types.isDictionary(aggregateType)) {
			throw unsupportedInputDataType(aggregateType);
		}

		if (Types.isArray(aggregateType)) {
			throw unsupportedInputDataType(aggregateType);
		}

		if(Types.isPrimitive(aggregateType)) {
			// The chunk can hold nulls only for nullable types, which is what lets the nullable
			// bindings test isNull on their output rows.
			final boolean nullable = Types.isNullable(aggregateType);
			// Content type codes: 48 and 64 are stored as long, 80 as float, 96 as double
			switch(Types.getContentType(aggregateType)) {
				case 96:
					return allocator.allocateChunkDouble(chunkSize, nullable);
				case 80:
					return allocator.allocateChunkFloat(chunkSize, nullable);
				case 48:
					return allocator.allocateChunkLong(chunkSize, nullable);
				// Codes 48 and 64 share long storage, and createAggregation maps both to long
				// aggregations, so the chunk and the binding read and write the same width.
				case 64:
					return allocator.allocateChunkLong(chunkSize, nullable);
				default:
					throw unsupportedInputDataType(aggregateType);
			}
		}
		else {
			// Every non-primitive type gets a nullable double chunk, matching the
			// MultiplyAggregationDoubleNullable that createAggregation returns for the same case.
			return allocator.allocateChunkDouble(chunkSize, true);
		}
	}
	
	@Override
	public IAggregation createAggregation(String name, int inputDataType) {
		if(Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}

		if (Types.isArray(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		}

		if(Types.isPrimitive(inputDataType)) {
			// Nullability chooses between the null-aware and the plain aggregation for the same
			// content type, mirroring the nullable flag given to the chunk allocator.
			if(Types.isNullable(inputDataType)) {
				switch(Types.getContentType(inputDataType)) {
					case 96:
						return new MultiplyAggregationDoubleNullable(name, this, inputDataType);
					case 80:
						return new MultiplyAggregationFloatNullable(name, this, inputDataType);
					case 48:
                        return new MultiplyAggregationLongNullable(name, this, inputDataType);
                    case 64:
                        return new MultiplyAggregationLongNullable(name, this, inputDataType);
					default:
						throw unsupportedInputDataType(inputDataType);
				}
			} else {
				switch(Types.getContentType(inputDataType)) {
					case 96:
						return new MultiplyAggregationDouble(name, this, inputDataType);
					case 80:
						return new MultiplyAggregationFloat(name, this, inputDataType);
					case 48:
						return new MultiplyAggregationLong(name, this, inputDataType);
					case 64:
						return new MultiplyAggregationLong(name, this, inputDataType);
					default:
						throw unsupportedInputDataType(inputDataType);
				}
			}
		} else {
			// Non-primitive input is folded as nullable doubles, the same storage
			// createAggregateChunk allocates for it.
			return new MultiplyAggregationDoubleNullable(name, this, inputDataType);
		}
	}

	
	/**
	 * bindSource and bindAggregates return the same binding because multiplying partial products
	 * gives the same result as multiplying every source value: (2*3)*(4*5) = 120 = 2*3*4*5.
	 */
	protected static class MultiplyAggregationLong extends AAggregation<MultiplyFunction> {
		public MultiplyAggregationLong(String name, MultiplyFunction aggFun, int inputDataType) {
			super(name, aggFun, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingLong(inputArray, outputArray);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingLong(inputArray, outputArray);
		}
	}

	protected static class MultiplyAggregationLongNullable extends AAggregation<MultiplyFunction> {
		public MultiplyAggregationLongNullable(String name, MultiplyFunction aggFun, int inputDataType) {
			super(name, aggFun, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingLongNullable(inputArray, outputArray);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingLongNullable(inputArray, outputArray);
		}
	}


	protected static class MultiplyAggregationDouble extends AAggregation<MultiplyFunction> {
		public MultiplyAggregationDouble(String name, MultiplyFunction aggFun, int inputDataType) {
			super(name, aggFun, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingDouble(inputArray, outputArray);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingDouble(inputArray, outputArray);
		}
	}


	protected static class MultiplyAggregationDoubleNullable extends AAggregation<MultiplyFunction> {
		public MultiplyAggregationDoubleNullable(String name, MultiplyFunction aggFun, int inputDataType) {
			super(name, aggFun, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingDoubleNullable(inputArray, outputArray);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingDoubleNullable(inputArray, outputArray);
		}
	}

	protected static class MultiplyAggregationFloat extends AAggregation<MultiplyFunction> {
		public MultiplyAggregationFloat(String name, MultiplyFunction aggFun, int inputDataType) {
			super(name, aggFun, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingFloat(inputArray, outputArray);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingFloat(inputArray, outputArray);
		}
	}

	protected static class MultiplyAggregationFloatNullable extends AAggregation<MultiplyFunction> {
		public MultiplyAggregationFloatNullable(String name, MultiplyFunction aggFun, int inputDataType) {
			super(name, aggFun, inputDataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingFloatNullable(inputArray, outputArray);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader inputArray, IArrayWriter outputArray) {
			return new MultiplyBindingFloatNullable(inputArray, outputArray);
		}
	}




	protected static class MultiplyBindingDouble extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
	
		public MultiplyBindingDouble(IArrayReader inputArray, IArrayWriter outputArray) {
			this.input = inputArray;
			this.output = outputArray;
			// The writer must also implement IArrayReader, since each step reads the current
			// aggregate back; otherwise the cast throws ClassCastException when the binding is
			// built.
			this.outputReader = (IArrayReader)outputArray;
		}
	
		@Override
		public void aggregate(int sourceReaderRow, int destinationWriterRow) {			
			// Reads the current aggregate, multiplies in the source value and writes it back, with
			// no null check, so whatever value the destination row already holds acts as the first
			// factor.
			output.writeDouble(destinationWriterRow, outputReader.readDouble(destinationWriterRow) * input.readDouble(sourceReaderRow));
		}
	
		@Override
		public void disaggregate(int sourceReaderRow, int destinationWriterRow) {
			// Removes one source value's contribution by dividing: an aggregate of 24 that
			// included a factor 4 becomes 6.
			output.writeDouble(destinationWriterRow, outputReader.readDouble(destinationWriterRow) / input.readDouble(sourceReaderRow));
		}
		
		@Override
		public void copy(int sourceRow, int destRow) {
			// Overwrites the destination instead of multiplying, so a row can be seeded with its
			// first value.
			output.writeDouble(destRow, input.readDouble(sourceRow));
		}
	}

	protected static class MultiplyBindingDoubleNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;

		public MultiplyBindingDoubleNullable(IArrayReader inputArray, IArrayWriter outputArray) {
			this.input = inputArray;
			this.output = outputArray;
			this.outputReader = (IArrayReader)outputArray;
		}

		@Override
		public void copy(int sourceRow, int destRow) {
			if (input.isNull(sourceRow)) {
				// A null source is written as null so the destination stays marked empty, letting
				// a later aggregate treat it as 1.
				output.write(destRow, null);
			} else {
				output.writeDouble(destRow, input.readDouble(sourceRow));
			}
		}

		@Override
		public void aggregate(int sourceReaderRow, int destinationWriterRow) {
			// Null inputs leave the destination untouched, so the product covers only non-null
			// values.
			if (!input.isNull(sourceReaderRow)) {
				// An empty destination counts as 1, the identity of multiplication: destination
				// null and input 3 gives 3, then input 4 gives 12.
				double existingAgg = outputReader.isNull(destinationWriterRow) ? 1 : outputReader.readDouble(destinationWriterRow);
				output.writeDouble(destinationWriterRow, input.readDouble(sourceReaderRow) * existingAgg);
			}
		}

		@Override
		public void disaggregate(int sourceReaderRow, int destinationWriterRow) {
			// Skips null inputs to mirror aggregate, which never multiplied them in.
			if (!input.isNull(sourceReaderRow)) {
				output.writeDouble(destinationWriterRow, outputReader.readDouble(destinationWriterRow) / input.readDouble(sourceReaderRow));
			}
		}
	}

	protected static class MultiplyBindingFloat extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
	
		public MultiplyBindingFloat(IArrayReader inputArray, IArrayWriter outputArray) {
			this.input = inputArray;
			this.output = outputArray;
			this.outputReader = (IArrayReader)outputArray;
		}
	
		@Override
		public void aggregate(int sourceReaderRow, int destinationWriterRow) {			
			// Same read-multiply-write step as the double binding, but in float precision.
			output.writeFloat(destinationWriterRow, outputReader.readFloat(destinationWriterRow) * input.readFloat(sourceReaderRow));
		}
	
		@Override
		public void disaggregate(int sourceReaderRow, int destinationWriterRow) {
			output.writeFloat(destinationWriterRow, outputReader.readFloat(destinationWriterRow) / input.readFloat(sourceReaderRow));
		}
		
		@Override
		public void copy(int sourceRow, int destRow) {
			output.writeFloat(destRow, input.readFloat(sourceRow));
		}
	}

	protected static class MultiplyBindingFloatNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;

		public MultiplyBindingFloatNullable(IArrayReader inputArray, IArrayWriter outputArray) {
			this.input = inputArray;
			this.output = outputArray;
			this.outputReader = (IArrayReader)outputArray;
		}

		@Override
		public void copy(int sourceRow, int destRow) {
			if (input.isNull(sourceRow)) {
				output.write(destRow, null);
			} else {
				output.writeFloat(destRow, input.readFloat(sourceRow));
			}
		}

		@Override
		public void aggregate(int sourceReaderRow, int destinationWriterRow) {
			if (!input.isNull(sourceReaderRow)) {
				// Same identity rule as the double case: a null destination starts the product at
				// 1.
				float existingAgg = outputReader.isNull(destinationWriterRow) ? 1 : outputReader.readFloat(destinationWriterRow);
				output.writeFloat(destinationWriterRow, input.readFloat(sourceReaderRow) * existingAgg);
			}
		}

		@Override
		public void disaggregate(int sourceReaderRow, int destinationWriterRow) {
			if (!input.isNull(sourceReaderRow)) {
				output.writeFloat(destinationWriterRow, outputReader.readFloat(destinationWriterRow) / input.readFloat(sourceReaderRow));
			}
		}
	}


	protected static class MultiplyBindingLong extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;
	
		public MultiplyBindingLong(IArrayReader inputArray, IArrayWriter outputArray) {
			this.input = inputArray;
			this.output = outputArray;
			this.outputReader = (IArrayReader)outputArray;
		}
	
		@Override
		public void aggregate(int sourceReaderRow, int destinationWriterRow) {			
			// Uses long arithmetic throughout, so the product is exact integer multiplication.
			output.writeLong(destinationWriterRow, outputReader.readLong(destinationWriterRow) * input.readLong(sourceReaderRow));
		}
	
		@Override
		public void disaggregate(int sourceReaderRow, int destinationWriterRow) {
			// Integer division truncates toward zero; dividing by a factor that was multiplied in
			// restores the earlier product, as 60 / 5 = 12.
			output.writeLong(destinationWriterRow, outputReader.readLong(destinationWriterRow) / input.readLong(sourceReaderRow));
		}
		
		@Override
		public void copy(int sourceRow, int destRow) {
			output.writeLong(destRow, input.readLong(sourceRow));
		}
	}

	protected static class MultiplyBindingLongNullable extends AAggregationBinding {
		protected final IArrayReader input;
		protected final IArrayWriter output;
		protected final IArrayReader outputReader;

		public MultiplyBindingLongNullable(IArrayReader inputArray, IArrayWriter outputArray) {
			this.input = inputArray;
			this.output = outputArray;
			this.outputReader = (IArrayReader)outputArray;
		}

		@Override
		public void copy(int sourceRow, int destRow) {
			if (input.isNull(sourceRow)) {
				output.write(destRow, null);
			} else {
				output.writeLong(destRow, input.readLong(sourceRow));
			}
		}

		@Override
		public void aggregate(int sourceReaderRow, int destinationWriterRow) {
			if (!input.isNull(sourceReaderRow)) {
				// Same identity rule in long arithmetic: null destination and input 7 stores 7,
				// then input 2 stores 14.
				long existingAgg = outputReader.isNull(destinationWriterRow) ? 1 : outputReader.readLong(destinationWriterRow);
				output.writeLong(destinationWriterRow, input.readLong(sourceReaderRow) * existingAgg);
			}
		}

		@Override
		public void disaggregate(int sourceReaderRow, int destinationWriterRow) {
			if (!input.isNull(sourceReaderRow)) {
				// Removes a non-null factor with integer division, as 14 / 2 = 7, and leaves the
				// row unchanged for null inputs.
				output.writeLong(destinationWriterRow, outputReader.readLong(destinationWriterRow) / input.readLong(sourceReaderRow));
			}
		}
	}

}
