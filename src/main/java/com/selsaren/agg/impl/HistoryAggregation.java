package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregationBinding;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.IArrayWriter;
import com.selsaren.chunk.IDecoratedArray;

/**
 * Generic history based aggregation implementation.<br>
 * Relies on the provided {@link IHistory} implementation as sole side dependency.<br>
 *
 */
public class HistoryAggregation extends AAggregation<IHistoryAggregationFunction> {

	/**
	 * Constructor
	 *
	 * @param id The identifier of this aggregation
	 * @param function The parent function
	 * @param inputDataType The type of input data
	 */
	public HistoryAggregation(String id, IHistoryAggregationFunction function, int inputDataType) {
		super(id, function, inputDataType);
	}

	protected IHistory createHistory() {
		// A new history is built for the source data type, never for the aggregated type.
		return aggFun.createHistory(sourceDataType);
	}

	@Override
	public IAggregationBinding bindSource(IArrayReader source, IArrayWriter destination) {
		// The destination must be an IDecoratedArray holding IHistory values, or this cast fails.
		return new HistoryFeedBinding(source, (IDecoratedArray<IHistory, ?>) destination);
	}

	@Override
	public IAggregationBinding bindAggregates(IArrayReader source, IArrayWriter destination) {
		return new HistoryBinding((IDecoratedArray<IHistory, ?>) source, (IDecoratedArray<IHistory, ?>) destination);
	}

	/**
	 * Binding feeding source values into histories.
	 */
	protected class HistoryFeedBinding extends AAggregationBinding {

		/** Input array */
		protected final IArrayReader input;
		/** Output array */
		protected final IDecoratedArray<IHistory, ?> output;

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected HistoryFeedBinding(IArrayReader input, IDecoratedArray<IHistory, ?> output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int fromPosition, int toPosition) {

			// Initialize history object
			output.setDecoratedValue(toPosition, createHistory());

			aggregate(fromPosition, toPosition);
		}

		@Override
		public void aggregate(int fromPosition, int toPosition) {
			IHistory outputHistory = output.getDecoratedValue(toPosition);
			// The first argument is false when adding a value and true when removing one;
			// disaggregate passes true.
			outputHistory.contribute(false, input.read(fromPosition));
		}

		@Override
		public void disaggregate(int fromPosition, int toPosition) {
			IHistory outputHistory = output.getDecoratedValue(toPosition);
			outputHistory.contribute(true, input.read(fromPosition));
		}

	}

	/**
	 * Binding merging histories together.
	 */
	public class HistoryBinding extends AAggregationBinding {

		/** Input array */
		protected final IDecoratedArray<IHistory, ?> input;
		/** Output array */
		protected final IDecoratedArray<IHistory, ?> output;

		/**
		 * Constructor.
		 *
		 * @param input Input array
		 * @param output Output array
		 */
		protected HistoryBinding(IDecoratedArray<IHistory, ?> input, IDecoratedArray<IHistory, ?> output) {
			this.input = input;
			this.output = output;
		}

		@Override
		public void copy(int fromPosition, int toPosition) {

			try {

				// A null partial history starts the target with an empty history, so later merges
				// have an object to merge into.
				if (input.isNull(fromPosition)) {
					// Initialize history object
					output.setDecoratedValue(toPosition, createHistory());
				} else {
					IHistory inputHistory = input.getDecoratedValue(fromPosition);
					((IDecoratedArray) output).setDecoratedValue(toPosition, inputHistory.clone());
				}

			} catch (Throwable t) {
				// Rethrow without declaring the checked exception
				throw rethrow(t);
			}
		}

		@Override
		public void aggregate(int fromPosition, int toPosition) {
			// Null partial histories contribute nothing in either direction.
			if (!input.isNull(fromPosition)) {
				IHistory inputHistory = input.getDecoratedValue(fromPosition);
				IHistory outputHistory = output.getDecoratedValue(toPosition);
				outputHistory.merge(false, inputHistory);
			}
		}

		@Override
		public void disaggregate(int fromPosition, int toPosition) {
			if (!input.isNull(fromPosition)) {
				IHistory inputHistory = input.getDecoratedValue(fromPosition);
				IHistory outputHistory = output.getDecoratedValue(toPosition);
				outputHistory.merge(true, inputHistory);
			}
		}

		/**
		 * The unchecked cast to T lets a checked exception be thrown without being declared; the
		 * method never returns normally, and its return type only lets callers write throw.
		 */
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
