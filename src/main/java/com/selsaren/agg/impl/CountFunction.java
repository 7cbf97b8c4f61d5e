package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IAggregationBinding;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.Types;

/**
 * Special case.<br>
 * The aggregation type is {@link Types#TYPE_LONG}. Implementation differs between the aggregation of source values
 * and the re-aggregation of already computed counts.
 */
public class CountFunction extends AAggregationFunction {

	private static final long serialVersionUID = 103831980251978197L;

	public static final String PLUGIN_KEY = "COUNT";

	public CountFunction() {
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return CountFunction.PLUGIN_KEY;
	}

	@Override
	public IChunk<?> createAggregateChunk(
			int inputDataType,
			int chunkSize,
			boolean isTransient,
			IAllocationSettings allocationSettings) {
		// The result chunk is long typed whatever the input type; only the input's nullability
		// carries over.
		final IChunkLong chunk = Chunks.allocator(isTransient).allocateChunkLong(chunkSize, Types.isNullable(inputDataType));
		// Non-nullable counts start at 0 so that addLong increments from zero; nullable chunks are
		// left unfilled.
		if (!Types.isNullable(inputDataType))
			chunk.fill(0L);
		return chunk;
	}

	@Override
	public IAggregation createAggregation(String id, int inputDataType) {
		if (Types.isNullable(inputDataType)) {
			return new CountAggregationNullable(id, this, inputDataType);
		} else {
			return new CountAggregation(id, this, inputDataType);
		}
	}

	/**
	 * AAggregationFunction Long implementation
	 */
	protected static class CountAggregation extends AAggregation<CountFunction> {

		/**
		 * Constructor
		 *
		 * @param id The identifier of this aggregation
		 * @param aggFun The parent function
		 * @param dataType The type of input data
		 */
		public CountAggregation(String id, CountFunction aggFun, int dataType) {
			super(id, aggFun, dataType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CountBinding(destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// Re-aggregating partial counts adds them: two partial counts 3 and 4 give 7.
			return new SumFunction.SumBindingLong(source, destination);
		}
	}

	/**
	 * AAggregationFunction nullable Long implementation
	 */
	protected static class CountAggregationNullable extends AAggregation<CountFunction> {

		/**
		 * Constructor
		 *
		 * @param id The identifier of this aggregation
		 * @param aggFun The parent function
		 * @param dataType The type of input data
		 */
		public CountAggregationNullable(String id, CountFunction aggFun, int dataType) {
			super(id, aggFun, dataType, Types.TYPE_LONG);
		}

		@Override
		public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
			return new CountBindingNullable(source, destination);
		}

		@Override
		public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
			// The nullable sum binding is used to combine partial counts from a nullable chunk.
			return new SumFunction.SumBindingLongNullable(source, destination);
		}
	}

	/**
	 * Counting binding that does not need the source field.<br>
	 * In this implementation, a COUNT will not filter out null values.
	 */
	public static class CountBinding implements IAggregationBinding {

		/** The output array */
		protected final IArrayWriter output;

		/**
		 * Constructor.
		 *
		 * @param output The output array
		 */
		protected CountBinding(IArrayWriter output) {
			this.output = output;
		}

		@Override
		public void aggregate(final int from, final int to) {
			output.addLong(to, 1L);
		}

		@Override
		public void disaggregate(final int from, final int to) {
			output.addLong(to, -1L);
		}

		@Override
		public void copy(int from, int to) {
			// The first row reaching a target sets its count to 1 instead of adding, which
			// overwrites any earlier value.
			output.writeLong(to, 1L);
		}

		@Override
		public void copy(int[] mapping, int length) {
			for (int i = 0; i < length; i++) {
				// The mapping holds pairs (from, to) flattened as 2*length ints; only the odd
				// slot, the target, is read. For i = 2 the target is mapping[5].
				final int to = mapping[(i << 1) + 1];
				output.writeLong(to, 1L);
			}
		}

		@Override
		public void aggregate(int[] mapping, int length) {
			for (int i = 0; i < length; i++) {
				final int to = mapping[(i << 1) + 1];
				output.addLong(to, 1L);
			}
		}
	}

	/**
	 * {@link CountBinding} that supports null values: null source values are not counted.
	 */
	protected static class CountBindingNullable extends CountBinding {

		/** Input array */
		protected final IArrayReader source;

		/**
		 * Constructor.
		 *
		 * @param source Input array
		 * @param output Output array
		 */
		protected CountBindingNullable(IArrayReader source, IArrayWriter output) {
			super(output);
			this.source = source;
		}

		@Override
		public void aggregate(final int from, final int to) {
			if (!source.isNull(from)) {
				super.aggregate(from, to);
			}
		}

		@Override
		public void disaggregate(final int from, final int to) {
			if (!source.isNull(from)) {
				super.disaggregate(from, to);
			}
		}

		@Override
		public void copy(int from, int to) {
			if (source.isNull(from)) {
				// A null first row starts the count at 0, so later non-null rows still add from a
				// defined value.
				output.writeLong(to, 0);
			} else {
				super.copy(from, to);
			}
		}

		@Override
		public void copy(int[] mapping, int length) {
			for (int i = 0; i < length; i++) {
				copy(mapping[i << 1], mapping[(i << 1) + 1]);
			}
		}

		@Override
		public void aggregate(int[] mapping, int length) {
			for (int i = 0; i < length; i++) {
				aggregate(mapping[i << 1], mapping[(i << 1) + 1]);
			}
		}

	}
}
