package com.selsaren.agg.impl;

import com.selsaren.agg.IAggregation;
import com.selsaren.agg.IHistory;
import com.selsaren.agg.IHistoryAggregationFunction;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Aggregation function plugin.
 * Computes the average of a set of numbers. Note that the implementation works properly with contributions that are linearly added or removed;
 * otherwise the computed average is going to represent a weird representation.
 * <p>
 * This class supports:
 * <li> primitive numbers: int, long, float or double
 * <li> vectors of numbers: they are summed and the final result vector is divided by the number of vector
 * 
 */
public class AvgFunction extends AAggregationFunction implements IHistoryAggregationFunction {

	/** version id */
	private static final long serialVersionUID = 7563320594132601729L;

	public static final String PLUGIN_KEY = "AVG";

	public AvgFunction() {
		// The same key is passed to the superclass and returned by key(), so both always agree.
		super(PLUGIN_KEY);
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public IAggregation createAggregation(String id, int inputDataType) {
		return new HistoryAggregation(id, this, inputDataType);
	}

	@Override
	public IChunk<?> createAggregateChunk(int inputDataType, int chunkSize, boolean isTransient, IAllocationSettings allocationSettings) {
		// The chunk size is the number of histories held; the transient flag and allocation
		// settings have no effect on this chunk.
		return new ChunkHistory<>(this, inputDataType, chunkSize);
	}

	@Override
	public IHistory createHistory(int dataType) {
		// Arrays are dispatched on their content type, scalars on their physical type; an array
		// whose content type is not listed falls through to the exception below.
		final boolean array = Types.isArray(dataType);
		final int physicalType = Types.getPhysicalType(dataType);
		final int contentType = Types.getContentType(dataType);

		if (array) {
			// Numeric content types of the supported vectors
			switch (contentType) {
			case 96:
				return new DoubleVectorHistory();
			case 80:
				return new FloatVectorHistory();
			case 64:
				return new LongVectorHistory();
			case 48:
				return new IntegerVectorHistory();
			default:
				break;
			}
		} else if (physicalType == 96 ||
				physicalType == 80 ||
				physicalType == 48 ||
				physicalType == 64 ||
				physicalType == 128) {
			// Every listed scalar type shares one history because each contribution is widened to
			// double.
			return new NumberHistory();
		}

		// Reached for non-numeric scalars and for arrays of an unlisted content type.
		throw new IllegalArgumentException("Unsupported data type: " + Types.toString(dataType));
	}

	/**
	 * An {@link IHistory} that keeps the sum and the number of elements added.
	 * This representation is only valid to data that is simple contributes to the computed average value (e.g. float, integer)
	 * <p>
	 * Note that valid inputs are the ones contributed as a java {@link Number}.
	 * Any other type of contribution will result in a {@link ClassCastException}.
	 */
	protected static class NumberHistory implements IHistory {

		/** version id */
		private static final long serialVersionUID = 2092730599423178062L;

		/** number of elements contributed */
		protected int nbOfContributor = 0;

		/** total sum of elements contributed */
		protected double sumOfContributors = 0d;

		@Override
		public void contribute(boolean toRemove, Object... parameters) {
			// A null input changes neither the count nor the sum, so nulls do not dilute the
			// average.
			final Number input = (Number) parameters[0];

			if (input != null) {
				if (!toRemove) {
					nbOfContributor++;
					sumOfContributors += input.doubleValue();
				} else {
					// Removal assumes the same value was added earlier; otherwise the count can go
					// negative and the average loses meaning.
					nbOfContributor--;
					sumOfContributors -= input.doubleValue();
				}
			}
		}

		@Override
		public Object getContent() {
			// An empty history reads as null rather than dividing by zero. Example: adding 2 and 4
			// then removing 4 gives count 1, sum 2, average 2.0.
			return nbOfContributor == 0 ? null : sumOfContributors / nbOfContributor;
		}

		@Override
		public void merge(boolean toRemove, IHistory historyToMerge) {
			// Both histories must be NumberHistory; merging any other IHistory throws
			// ClassCastException.
			final NumberHistory _historyToMerge = (NumberHistory) historyToMerge;
			final int nbContributorToMerge = _historyToMerge.nbOfContributor;
			final double sumOfContributorsToMerge = _historyToMerge.sumOfContributors;

			if (!toRemove) {
				this.nbOfContributor += nbContributorToMerge;
				this.sumOfContributors += sumOfContributorsToMerge;
			} else {
				this.nbOfContributor -= nbContributorToMerge;
				this.sumOfContributors -= sumOfContributorsToMerge;
			}
		}

		@Override
		public IHistory clone() {
			final NumberHistory clone = new NumberHistory();
			clone.nbOfContributor = nbOfContributor;
			clone.sumOfContributors = sumOfContributors;
			return clone;
		}
	}

	/**
	 * An {@link IHistory} that keeps track of the sum and the number of vectors added and removed
	 */
	protected static class DoubleVectorHistory extends AVectorHistory {

		/** version id */
		private static final long serialVersionUID = -219146523826374167L;

		@Override
		public Object getContent() {
			if (sum == null)
				return null;

			// Returns the average of the vectors
			final IVector content = cloneSum();
			// The sum is copied before scaling so that reading the average never alters the
			// running sum.
			content.scale(1d / count);
			return content;
		}

		@Override
		public IHistory clone() {
			return clone(new DoubleVectorHistory());
		}

		@Override
		protected IVector cloneSum() {
			if (sum == null)
				return null;
			return new ArrayDoubleVector(sum.toDoubleArray());
		}
	}

	/**
	 * An {@link IHistory} that keeps track of the sum and the number of vectors added and removed
	 */
	protected static class FloatVectorHistory extends AVectorHistory {

		/** version id */
		private static final long serialVersionUID = 2945386097926724709L;

		@Override
		public Object getContent() {
			if (sum == null)
				return null;

			// Returns the average of the vectors
			final IVector content = cloneSum();
			// The factor is computed in float precision, matching the float content of the vector.
			content.scale(1f / count);
			return content;
		}

		@Override
		public IHistory clone() {
			return clone(new FloatVectorHistory());
		}

		@Override
		protected IVector cloneSum() {
			return new ArrayFloatVector(sum.toFloatArray());
		}
	}

	/**
	 * An {@link IHistory} that keeps track of the sum and the number of vectors added and removed
	 */
	protected static class LongVectorHistory extends AVectorHistory {

		/** version id */
		private static final long serialVersionUID = 1074547532480764693L;

		@Override
		public Object getContent() {
			if (sum == null)
				return null;

			// Build an array of double from the array of long
			final int l = sum.size();
			final double[] res = new double[l];

			// Returns the average of the vectors
			for (int i = 0; i < l; i++) {
				// Long sums are averaged into doubles, so the result type differs from the input
				// type; {3, 5} over 2 vectors gives {1.5, 2.5}.
				res[i] = (double) sum.readLong(i) / count;
			}

			return new ArrayDoubleVector(res);
		}

		@Override
		public IHistory clone() {
			return clone(new LongVectorHistory());
		}

		@Override
		protected IVector cloneSum() {
			return new ArrayLongVector(sum.toLongArray());
		}
	}

	/**
	 * An {@link IHistory} that keeps track of the sum and the number of vectors added and removed
	 */
	protected static class IntegerVectorHistory extends AVectorHistory {

		/** version id */
		private static final long serialVersionUID = -3790979197149836999L;

		@Override
		public Object getContent() {
			if (sum == null)
				return null;

			// Build an array of double from the array of integer
			final int l = sum.size();
			final double[] res = new double[l];

			// Returns the average of the vectors
			for (int i = 0; i < l; i++) {
				// As with longs, integer sums are divided in double arithmetic so fractions are
				// kept.
				res[i] = (double) sum.readInt(i) / count;
			}

			return new ArrayDoubleVector(res);
		}

		@Override
		public IHistory clone() {
			return clone(new IntegerVectorHistory());
		}

		@Override
		protected IVector cloneSum() {
			return new ArrayIntegerVector(sum.toIntArray());
		}
	}

	/**
	 * An {@link IHistory} that keeps track of the sum and the number of vectors added and removed
	 */
	protected static abstract class AVectorHistory implements IHistory, IMemoryMonitored {

		/** version id */
		private static final long serialVersionUID = -76900560694275693L;

		/** number of vectors contributed */
		protected int count = 0;

		/**
		 * The sum of all vectors.
		 * <p>
		 * It is <code>null</code> until the very first {@link #addVector(IVector)} is called.
		 */
		protected IVector sum = null;

		/**
		 * Clone the sum
		 * 
		 * @return the clone
		 */
		protected abstract IVector cloneSum();

		@Override
		public abstract IHistory clone();

		/**
		 * Clone this history
		 * 
		 * @param clone - the object in which to store the clone.
		 * @return the clone.
		 */
		public IHistory clone(AVectorHistory clone) {
			// The sum is deep-copied through cloneSum, so later plus or minus on either history
			// leaves the other unaffected.
			clone.count = this.count;

			if (sum != null) {
				clone.sum = cloneSum();
			}

			return clone;
		}

		@Override
		public void contribute(boolean toRemove, Object... parameters) {
			final IVector input = (IVector) parameters[0];

			// initialize the resulting vector
			if (toRemove) {
				// Post-decrement: the sum is cleared when the count goes from 1 to 0, so an
				// emptied history reads as null.
				if (count-- == 1) {
					this.sum = null;
				}
			} else {
				// Post-increment: when the second vector arrives, the sum is replaced by a private
				// copy. The first addVector stores the caller's vector itself, and the copy keeps
				// the following in-place plus from writing into that caller's vector.
				if (count++ == 1 && this.sum != null) {
					this.sum = cloneSum();
				}
			}

			// Null or empty vectors still change the count above but leave the sum untouched.
			if (input != null && input.size() > 0) {
				// make sure vectors are compatible
				if (this.sum != null && this.sum.size() != input.size()) {
					// Every non-empty vector must have the same length as the running sum.
					throw new IllegalArgumentException("Cannot aggregate vectors of different sizes: " + this.sum.size() + " - " + input.size());
				}

				if (toRemove) {
					if (count != 0) {
						removeVector(input);
					}
				} else {
					addVector(input);
					// A first vector that follows null or empty ones is copied at once too, since the
					// clone above only happens at the second contribution.
					if (count > 1 && this.sum == input) {
						this.sum = cloneSum();
					}
				}
			}
		}

		@Override
		public void merge(boolean toRemove, IHistory historyToMerge) {
			final AVectorHistory _historyToMerge = (AVectorHistory) historyToMerge;
			final int countToMerge = _historyToMerge.count;
			final IVector sumToMerge = _historyToMerge.sum;

			if (!toRemove) {
				this.count += countToMerge;
				// When this history's sum is still null, it takes a copy of the other history's sum,
				// so the two histories never share the same vector object.
				if (this.sum == null && sumToMerge != null) {
					this.sum = _historyToMerge.cloneSum();
				} else {
					addVector(sumToMerge);
				}
			} else {
				this.count -= countToMerge;
				removeVector(sumToMerge);
			}
		}

		/**
		 * Adds the given {@link IVector} to the current {@link #sum} vector
		 * 
		 * @param input
		 */
		protected void addVector(IVector input) {
			if (sum == null) {
				// The first vector becomes the sum by reference, with no copy made here.
				this.sum = input;
			} else {
				sum.plus(input);
			}
		}

		/**
		 * Removes the given {@link IVector} to the current {@link #sum} vector
		 * 
		 * @param input
		 */
		protected void removeVector(IVector input) {
			if (sum == null) {
				// Removing from a history whose sum is null is reported as an error rather than
				// ignored.
				throw new IllegalStateException("Trying to disaggregate data from empty aggregate.");
			}

			sum.minus(input);
		}

		@Override
		public IMemoryStatistic getMemoryStatistic() {
			final IMemoryStatisticBuilder b = new MemoryStatisticBuilder().withCreatorClass(this.getClass());
			if (this.sum != null) {
				b.withChild(sum.getMemoryStatistic());
			}
			return b.build();
		}
	}
}
