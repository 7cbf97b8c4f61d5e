package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.syvirel.fwk.Registry;

/**
 * Aggregation function that copies values and does not support aggregation or disaggregation.<br>
 */
public class CopyFunction extends AAggregationFunction {

	private static final long serialVersionUID = 1L;

	/**
	 * Registry key under which this function is looked up, also used by the static
	 * createAggregation helper.
	 */
	public static final String KEY = "COPY";

	public CopyFunction() {
		super(KEY);
	}

	@Override
	public Object key() {
		return KEY;
	}

	@Override
	public IChunk<?> createAggregateChunk(
			int inputDataType,
			int chunkSize,
			boolean isTransient,
			IAllocationSettings allocationSettings) {

		// Allocate a chunk of the same type and nullability
		IChunkAllocator allocator = Chunks.allocator(isTransient);
		// Dictionary input types are rejected before the primitive check, so a dictionary type
		// never reaches the content type switch.
		if (Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		} else if (Types.isPrimitive(inputDataType)) {
			boolean nullable = Types.isNullable(inputDataType);
			// Each content type handled here must have a matching case in createAggregation, or
			// allocation and binding disagree on the chunk layout.
			switch (Types.getContentType(inputDataType)) {
			case 0:
				return nullable ? allocator.allocateChunkObject(chunkSize) : allocator.allocateChunkBoolean(chunkSize);
			case 48:
				// For these numeric cases the nullability flag goes to the allocator, so the chunk
				// itself can record nulls written by NullableCopyBindingDecorator.
				return allocator.allocateChunkInteger(chunkSize, nullable);
			case 64:
				return allocator.allocateChunkLong(chunkSize, nullable);
			case 80:
				return allocator.allocateChunkFloat(chunkSize, nullable);
			case 96:
				return allocator.allocateChunkDouble(chunkSize, nullable);
			default:
				// Primitive content types not listed above are unsupported and fail at allocation
				// time.
				throw unsupportedInputDataType(inputDataType);
			}
		} else if (Types.isArray(inputDataType)) {
			// Array inputs are stored as plain objects, as are all remaining types below.
			return allocator.allocateChunkObject(chunkSize);
		} else {
			return allocator.allocateChunkObject(chunkSize);
		}
	}

	@Override
	public IAggregation createAggregation(String fieldName, int inputDataType) {
		// Dispatch mirrors createAggregateChunk: the aggregation chosen here must write the kind
		// of value the chunk allocated there can hold.
		if (Types.isDictionary(inputDataType)) {
			throw unsupportedInputDataType(inputDataType);
		} else if (Types.isPrimitive(inputDataType)) {
			// Nullable numeric types get the decorated bindings, which write null instead of
			// reading a primitive from a null row.
			if (Types.isNullable(inputDataType)) {
				switch (Types.getContentType(inputDataType)) {
				case 0:
					// Nullable content type 0 is copied as objects, so a null passes through
					// CopyBindingObject without special handling.
					return new CopyAggregationObject(fieldName, this, inputDataType);
				case 48:
					return new CopyAggregationIntNullable(fieldName, this, inputDataType);
				case 64:
					return new CopyAggregationLongNullable(fieldName, this, inputDataType);
				case 80:
					return new CopyAggregationFloatNullable(fieldName, this, inputDataType);
				case 96:
					return new CopyAggregationDoubleNullable(fieldName, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			} else {
				switch (Types.getContentType(inputDataType)) {
				case 0:
					// Non-nullable content type 0 is read and written with
					// readBoolean/writeBoolean.
					return new CopyAggregationBoolean(fieldName, this, inputDataType);
				case 48:
					return new CopyAggregationInt(fieldName, this, inputDataType);
				case 64:
					return new CopyAggregationLong(fieldName, this, inputDataType);
				case 80:
					return new CopyAggregationFloat(fieldName, this, inputDataType);
				case 96:
					return new CopyAggregationDouble(fieldName, this, inputDataType);
				default:
					throw unsupportedInputDataType(inputDataType);
				}
			}
		} else if (Types.isArray(inputDataType)) {
			// Array and remaining types share the object copy, which moves references via
			// read/write.
			return new CopyAggregationObject(fieldName, this, inputDataType);
		} else {
			return new CopyAggregationObject(fieldName, this, inputDataType);
		}
	}

	/**
	 * Convenience method
	 *
	 * @param dataType The type of input data
	 * @return An {@link IAggregation} instance for the requested dataType
	 */
	public final static IAggregation createAggregation(int dataType) {
		// Resolves the function through the plugin registry, so whatever is registered under KEY
		// is used, which need not be this class.
		IAggregationFunction fun = Registry.getRegistry().getPlugin(IAggregationFunction.class).valueOf(KEY);
		// Uses the fixed identifier "copy" as the aggregation id.
		IAggregation agg = fun.createAggregation("copy", dataType);
		return agg;
	}

	/**
	 * AAggregationFunction Long implementation
	 */
	protected static class CopyAggregationLong extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationLong(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// Source rows and already-aggregated rows are both copied the same way, since a copy
			// has nothing to re-aggregate.
			return new CopyBindingLong(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingLong(source, destination);
		}

	}

	/**
	 * {@link IAggregationFunction} Int implementation
	 */
	protected static class CopyAggregationInt extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationInt(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingInt(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingInt(source, destination);
		}

	}

	/**
	 * {@link IAggregationFunction} Boolean implementation
	 */
	protected static class CopyAggregationBoolean extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationBoolean(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingBoolean(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingBoolean(source, destination);
		}

	}

	/**
	 * {@link IAggregationFunction} Nullable Long implementation
	 */
	protected static class CopyAggregationLongNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationLongNullable(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// The null check happens in the decorator before the primitive read, so the primitive
			// binding never sees a null row.
			return new NullableCopyBindingDecorator(new CopyBindingLong(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingLong(source, destination));
		}

	}

	/**
	 * {@link IAggregationFunction} Nullable Int implementation
	 */
	protected static class CopyAggregationIntNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationIntNullable(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingInt(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingInt(source, destination));
		}

	}

	/**
	 * {@link IAggregationFunction} Double implementation
	 */
	protected static class CopyAggregationDouble extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationDouble(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingDouble(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingDouble(source, destination);
		}

	}

	/**
	 * {@link IAggregationFunction} Float implementation
	 */
	protected static class CopyAggregationFloat extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationFloat(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingFloat(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingFloat(source, destination);
		}

	}

	/**
	 * {@link IAggregationFunction} Nullable Double implementation
	 */
	protected static class CopyAggregationDoubleNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationDoubleNullable(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingDouble(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingDouble(source, destination));
		}

	}

	/**
	 * {@link IAggregationFunction} Nullable Float implementation
	 */
	protected static class CopyAggregationFloatNullable extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationFloatNullable(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingFloat(source, destination));
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new NullableCopyBindingDecorator(new CopyBindingFloat(source, destination));
		}

	}

	/**
	 * AAggregationFunction Vector implementation
	 */
	protected static class CopyAggregationVector extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param fieldName    The name of the field to be aggregated
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationVector(String fieldName, CopyFunction aggFun, int dataType) {
			super(fieldName, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			// The destination must be an IVectorArrayWriter; any other writer fails here with a
			// ClassCastException.
			return new CopyBindingVector(source, (IVectorArrayWriter) destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingVector(source, (IVectorArrayWriter) destination);
		}
	}

	/**
	 * AAggregationFunction Object implementation
	 */
	protected static class CopyAggregationObject extends AAggregation<CopyFunction> {

		/**
		 * Constructor
		 *
		 * @param id           The identifier of this aggregation
		 * @param aggFun       The parent function
		 * @param dataType     The type of input data
		 */
		public CopyAggregationObject(String id, CopyFunction aggFun, int dataType) {
			super(id, aggFun, dataType);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingObject(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			return new CopyBindingObject(source, destination);
		}
	}

	/**
	 * Decorator for the non-nullable bindings of the {@link CopyFunction}, ensures that re-feeds behaves as expected in the
	 * presence of null values.
	 */
	protected static class NullableCopyBindingDecorator extends AAggregationBinding {

		/** Non-nullable implementation */
		protected final ACopyBinding nonNullableBinding;

		/**
		 * Constructor
		 *
		 * @param nonNullableBinding Non-nullable implementation to decorate
		 */
		protected NullableCopyBindingDecorator(ACopyBinding nonNullableBinding) {
			this.nonNullableBinding = nonNullableBinding;
		}

		@Override
		public final void copy(int from, int to) {
			// A null source row writes null at the target rather than a primitive default, so the
			// null is kept when the value is fed again.
			if (nonNullableBinding.input.isNull(from))
				// Handle null values
				nonNullableBinding.output.write(to, null);
			else
				// Call the regular copy
				nonNullableBinding.copy(from, to);
		}

		@Override
		public void aggregate(int from, int to) {
			// Same contract as ACopyBinding: copies never combine several rows.
			throw new UnsupportedOperationException("Cannot aggregate with a copy biding");
		}

		@Override
		public void disaggregate(int from, int to) {
			throw new UnsupportedOperationException("Cannot disaggregate with a copy biding");
		}
	}

	/**
	 * Abstract copy binding, which knows the input reader and output writer and disallows computing aggregation and
	 * disaggregation.
	 */
	protected abstract static class ACopyBinding extends AAggregationBinding {

		/** Input array */
		protected final IArrayReader input;
		/** Output array */
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected ACopyBinding(IArrayReader input, IArrayWriter output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void aggregate(int from, int to) {
			throw new UnsupportedOperationException("Cannot aggregate with a copy biding");
		}

		@Override
		public void disaggregate(int from, int to) {
			throw new UnsupportedOperationException("Cannot disaggregate with a copy biding");
		}
	}

	/**
	 * Binding on <code>int</code> types
	 */
	public static class CopyBindingInt extends ACopyBinding {

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected CopyBindingInt(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			// Reads and writes with the int accessors; input and output must both support them.
			output.writeInt(to, input.readInt(from));
		}

	}

	/**
	 * Binding on <code>boolean</code> types
	 */
	public static class CopyBindingBoolean extends ACopyBinding {

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected CopyBindingBoolean(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeBoolean(to, input.readBoolean(from));
		}

	}

	/**
	 * Binding on <code>long</code> types
	 */
	public static class CopyBindingLong extends ACopyBinding {

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected CopyBindingLong(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeLong(to, input.readLong(from));
		}
	}

	/**
	 * Binding on <code>float</code> types
	 */
	public static class CopyBindingFloat extends ACopyBinding {

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected CopyBindingFloat(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeFloat(to, input.readFloat(from));
		}

	}

	/**
	 * Binding on <code>double</code> types
	 */
	public static class CopyBindingDouble extends ACopyBinding {

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected CopyBindingDouble(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			output.writeDouble(to, input.readDouble(from));
		}

	}

	/**
	 * Binding on <code>Object</code> types
	 */
	public static class CopyBindingObject extends ACopyBinding {

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected CopyBindingObject(IArrayReader input, IArrayWriter output) {
			super(input, output);
		}

		@Override
		public void copy(int from, int to) {
			// Copies the reference read from the input without cloning it.
			output.write(to, input.read(from));
		}

	}

	/**
	 * Binding on vector types.
	 */
	public static class CopyBindingVector extends AVectorAggregationBinding {

		/**
		 * Constructor.
		 *
		 * @param input  Input array
		 * @param output Output array
		 */
		public CopyBindingVector(IArrayReader input, IVectorArrayWriter output) {
			super(input, output);
		}

		@Override
		protected IVector safeVectorAggregate(int toPos, final IVector from, final IVector to) {
			// Only the copy path of the vector base binding is usable; any attempt to combine
			// vectors fails.
			throw new UnsupportedOperationException("Cannot aggregate with a copy biding");

		}

		@Override
		protected IVector safeVectorDisaggregate(int toPos, final IVector from, final IVector to) {
			throw new UnsupportedOperationException("Cannot disaggregate with a copy biding");
		}

	}

}
