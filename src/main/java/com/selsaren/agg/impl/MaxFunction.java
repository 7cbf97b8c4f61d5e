/*
 * Tracks, per aggregate slot, how often each value occurs so that the largest can be reported and
 * still be correct after removals. createHistory rejects array types and physical types outside
 * five accepted ones, then returns an empty History. createAggregation and createAggregateChunk
 * return the history-based aggregation and chunk tied to this function. History keeps counts in a
 * sorted map; contribute and merge add or remove counts, and getContent reads the largest key.
 */
package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.store.Types;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Max aggregation function.
 */
public class MaxFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/** serialVersionUID */
	private static final long serialVersionUID = 7563320594132601729L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "MAX";
	
	/**
	 * Constructor
	 */
	public MaxFunction() {
		super(PLUGIN_KEY);
	}
	
	@Override
	public String key() {
		return PLUGIN_KEY;
	}
	
	@Override
	public IHistory createHistory(int dataType) {
		final boolean isArray = Types.isArray(dataType);
		final int physicalType = Types.getPhysicalType(dataType);
		// Arrays fail whatever their physical type; a scalar passes only if its physical type is
		// one of the five listed.
		if (isArray || ! (physicalType == 96 ||
				physicalType == 80 ||
				physicalType == 48 ||
				physicalType == 64 ||
				physicalType == 128)) {
			// Max is unsupported on vectors
			throw new IllegalArgumentException("Unsupported data type: " + Types.toString(dataType));
		}
		return new History();
	}
	
	@Override
	public IAggregation createAggregation(String reference, int inputDataType) {
		return new HistoryAggregation(reference, this, inputDataType);
	}

	@Override
	public IChunk<?> createAggregateChunk(int inputDataType, int initialCapacity,
			boolean isTransient,
			IAllocationSettings allocationSettings) {
		return new ChunkHistory<>(this, inputDataType, initialCapacity);
	}

	public static class History implements IHistory {

		/** serialVersionUID */
		private static final long serialVersionUID = -4449989694983382580L;

		/** values contained in this collection and how many times they occur */
		SortedMap<Comparable<?>, Integer> history = new TreeMap<>();
		
		/**
		 * Only the first parameter is read, and a null value is ignored. Example: adding 3, 7, 7
		 * gives {3=1, 7=2}; removing 7 once leaves {3=1, 7=1} and the max is still 7; removing it
		 * again drops the key and the max falls to 3.
		 */
		@Override
		public void contribute(boolean toRemove, Object... parameters) {
			final Comparable<?> input = (Comparable<?>) parameters[0];
			
			if (input != null) {
				if (! toRemove) {
					Integer nb = history.get(input);
					history.put(input, nb == null ? 1 : nb + 1);
				}
				else {
					Integer nb = history.get(input);
					// If this integer is equal to 1, when reducing it, it will be zero, and we should remove it.
					if (nb > 1) {
						history.put(input, nb - 1);
					}
					else {
						history.remove(input);
					}
				}
			}
		}

		@Override
		public Object getContent() {
			// The TreeMap orders keys by their natural order, so the last key is the largest; an
			// empty history reports null.
			return history.isEmpty() ? null : history.lastKey();
		}
		
		/**
		 * Adding sums counts key by key; removing subtracts them, drops a key whose count reaches
		 * exactly zero, and throws when the other history holds more occurrences of a key than
		 * this one.
		 */
		@Override
		public void merge(boolean toRemove, IHistory historyToMerge) {
			SortedMap<Comparable<?>, Integer> setToMerge = ((History) historyToMerge).history;
			// Merging a history into itself is rejected, since the loop would change the very map
			// it walks over.
			if (history == setToMerge) {
				throw new IllegalArgumentException("Illegal merge operation: trying to merge history with itself.");
			}
			for (Map.Entry<Comparable<?>, Integer> inputValue : setToMerge.entrySet()) {
				final Comparable<?> input = inputValue.getKey();
				if (! toRemove) {
					Integer nb = history.get(input);
					nb = nb == null ? inputValue.getValue() : nb + inputValue.getValue();
					history.put(input, nb);
				}
				else {
					final Integer nb = history.get(input);
					if (nb > inputValue.getValue()) {
						// Take the value out from the history, but keep the values itself in the history.
						history.put(input, nb - inputValue.getValue());
					}
					else if (inputValue.getValue().equals(nb)){
						// Remove the value
						history.remove(input);
					}
					else {
						throw new QuartetRuntimeException("For key " + inputValue.getKey()  + ", trying to remove " + inputValue.getValue() + " occurences while only " + nb + " are recorded.");
					}
				}
			}
		}
		
		@Override
		public IHistory clone() {
			// The copy gets its own map, so later contributions to either history leave the other
			// unchanged.
			History clone = new History();
			clone.history.putAll(history);
			return clone;
		}
	}

}
