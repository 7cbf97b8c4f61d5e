/*
 * Stores a long vector directly in a caller-supplied long array, so reads, writes, additions and
 * scaling change that array in place. Top-k, bottom-k and quantile queries all use one pattern: a
 * heap bounded to k entries keeps the best k values seen so far and drops its root when a better
 * candidate arrives. Quantiles reuse those heaps, sized from nearestRank so that the heap root is
 * the requested element. At class initialization the class and its empty nested marker class each
 * register with VectorBindings, and getBindingId and getBlockBindingId return the resulting ids.
 */
package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.heap.impl.MaxHeapLong;
import com.selsaren.heap.impl.MaxHeapLongWithIndices;
import com.selsaren.heap.impl.MinHeapLong;
import com.selsaren.heap.impl.MinHeapLongWithIndices;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.vector.impl.LongFixedBlockVector;

import java.util.Arrays;
import java.util.Objects;

public class ArrayLongVector extends AArrayVector {
	private static final long serialVersionUID = -2649797410909410152L;

	protected static final IAllocationSettings allocationSettings = VectorsAllocationSettings
			.createLong(-1);

	/**
	 * The constructor keeps this array and getUnderlying hands it out, so outside code and this
	 * vector share the same storage; its length is the vector size.
	 */
	protected final long[] underlying;

	public ArrayLongVector(long[] underlying) {
		this.underlying = Objects.requireNonNull(underlying,
				getClass().getSimpleName() + " does not support wrapping null values.");
	}

	public long[] getUnderlying() {
		return underlying;
	}

	@Override
	public ITransientVector sort() {
		// sort returns a new vector over the sorted result of toLongArray, while sortInPlace
		// reorders the wrapped array itself.
		final long[] a = toLongArray();
		Arrays.sort(a);
		return new ArrayLongVector(a);
	}

	@Override
	public void sortInPlace() {
		Arrays.sort(this.underlying);
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	@Override
	public int getComponentType() {
		return allocationSettings.getComponentType();
	}

	@Override
	public int size() {
		return underlying.length;
	}

	@Override
	public void write(int index, final Object value) {
		// Values that are not Numbers are ignored without error; Numbers are narrowed through
		// longValue, so 2.9 is stored as 2.
		if (value instanceof Number) {
			writeLong(index, ((Number) value).longValue());
		}
	}

	@Override
	public Long read(int index) {
		return readLong(index);
	}

	@Override
	public long readLong(int index) {
		return underlying[index];
	}

	@Override
	public void writeLong(int index, final long value) {
		underlying[index] = value;
	}

	@Override
	public void copyTo(long[] dst) {
		// Copies exactly dst.length elements, so a dst longer than this vector raises an
		// IndexOutOfBoundsException.
		System.arraycopy(underlying, 0, dst, 0, dst.length);
	}

	@Override
	public void copyFrom(long[] src) {
		// Copies src.length elements into the front of the array; positions past src.length keep
		// their old values.
		System.arraycopy(src, 0, underlying, 0, src.length);
	}

	@Override
	public void addLong(final int index, final long value) {
		underlying[index] += value;
	}

	@Override
	public void writeInt(final int index, final int value) {
		underlying[index] = (long) value;
	}

	@Override
	public void addInt(final int index, final int value) {
		underlying[index] += value;
	}

	@Override
	public void copyFrom(final int[] src) {
		final int lgth = src.length;
		final long[] array = this.underlying;
		for (int i = 0; i < lgth; i++) {
			array[i] = src[i];
		}
	}

	@Override
	public void scale(final long v) {
		final int end = this.size();
		for (int i = 0; i < end; i++) {
			// Multiplication wraps silently on overflow, as Java long arithmetic does.
			this.underlying[i] *= v;
		}
	}

	@Override
	public void scale(final int v) {
		final int end = this.size();
		for (int i = 0; i < end; i++) {
			this.underlying[i] *= v;
		}
	}

	@Override
	public int hashCode() {
		return hashCode(0, underlying.length);
	}

	@Override
	public IRandomAccessVector subVector(int start, int length) {
		// The zero-length case returns before checkIndex, so an empty subvector is returned for
		// any start, even an out-of-range one.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}

		checkIndex(start, length);
		return new LongFixedBlockVector<>(this, start, length);
	}

	@Override
	public IPrimitiveIterator topK(int k) {
		checkIndex(0, k);
		return topK(0, size(), k);
	}

	@Override
	public IPrimitiveIterator bottomK(int k) {
		checkIndex(0, k);
		return bottomK(0, size(), k);
	}

	@Override
	public void reverse() {
		QfsArrays.reverse(underlying);
	}

	@Override
	public IVector cloneOnHeap() {
		return new ArrayLongVector(this.toLongArray());
	}

	@Override
	public void transfer(final int position, final long[] dest) {
		final int lgth = dest.length;
		final long[] array = this.underlying;
		// Reads dest.length elements starting at position into dest, beginning at dest index 0.
		for (int pos = position, i = 0; i < lgth; i++, pos++) {
			dest[i] = array[pos];
		}
	}

	@Override
	public void write(final int position, final long[] src) {
		final int lgth = src.length;
		final long[] array = this.underlying;
		for (int pos = position, i = 0; i < lgth; i++, pos++) {
			array[pos] = src[i];
		}
	}

	@Override
	public void write(final int position, final int[] src) {
		final int lgth = src.length;
		final long[] array = this.underlying;
		for (int pos = position, i = 0; i < lgth; i++, pos++) {
			array[pos] = src[i];
		}
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		final long[] array = this.underlying;
		for (int pos = position, i = 0; i < lgth; i++, pos++) {
			array[pos] *= v;
		}
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		final long[] array = this.underlying;
		for (int pos = position, i = 0; i < lgth; i++, pos++) {
			array[pos] *= v;
		}
	}

	@Override
	public int hashCode(int position, int lgth) {
		int result = 1;
		final long[] array = this.underlying;
		for (int pos = position, i = 0; i < lgth; i++, pos++) {
			final long bits = array[pos];
			// Folds each long the way Long.hashCode does: the high 32 bits are XORed into the low
			// ones, so 1L << 32 contributes 1, and a one-element range holding it hashes to 31 + 1
			// = 32.
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	public IPrimitiveIterator topK(int position, int lgth, int k) {
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
		}
		return topKMinHeapLong(position, lgth, k);
	}

	/**
	 * Builds a heap with only the k bigger elements in.
	 */
	protected MinHeapLong topKMinHeapLong(int position, int lgth, int k) {
		final MinHeapLong h = new MinHeapLong(k);
		final int end = position + lgth;
		// Example with values 5, 1, 7, 3 and k = 2: the heap fills to {5, 1}; 7 beats the root 1,
		// so 1 is polled and 7 added; 3 does not beat the root 5 and is skipped, which leaves 5,
		// the second largest, at the root.
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final long item = this.underlying[i];
			// A value equal to the root is not added, so among ties the earlier elements stay in
			// the heap.
			if ((s < k) || (item > h.peek())) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Builds a heap with only the k bigger elements in, along with their indices.
	 */
	protected MinHeapLongWithIndices topKMinHeapWithIndicesLong(int position, int lgth, int k) {
		final MinHeapLongWithIndices h = new MinHeapLongWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final long item = this.underlying[i];
			if ((s < k) || (item > h.peek())) {
				if (s == k) {
					h.poll();
				}
				// The stored index is relative to position, so the indices returned later are
				// offsets into the range, not absolute array indices.
				h.add(item, (i - position));
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(int position, int lgth, int k) {
		if (k == 0) {
			return (IPrimitiveIterator) EmptyVector.emptyVector(getComponentType());
		}
		return bottomKMaxHeapLong(position, lgth, k);
	}

	/**
	 * Builds a heap with only the k lowest elements in.
	 */
	protected MaxHeapLong bottomKMaxHeapLong(int position, int lgth, int k) {
		final MaxHeapLong h = new MaxHeapLong(k);
		final int end = position + lgth;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final long item = this.underlying[i];
			// Mirror of the top-k loop: here a value replaces the largest kept one only if it is
			// strictly smaller.
			if ((s < k) || (item < h.peek())) {
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Builds a heap with only the k lowest elements in, along with their indices.
	 */
	protected MaxHeapLongWithIndices bottomKMaxHeapWithIndicesLong(int position, int lgth, int k) {
		final MaxHeapLongWithIndices h = new MaxHeapLongWithIndices(k);
		final int end = position + lgth;
		for (int i = position; i < end; i++) {
			final int s = h.size();
			final long item = this.underlying[i];
			if ((s < k) || (item < h.peek())) {
				if (s == k) {
					h.poll();
				}
				h.add(item, (i - position));
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(int position, int lgth, int k) {
		checkIndex(0, k);
		final MinHeapLongWithIndices h = topKMinHeapWithIndicesLong(position, lgth, k);
		// The heap is sorted before its indices are read, which fixes the order of the returned
		// array.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		checkIndex(0, k);
		final MaxHeapLongWithIndices h = bottomKMaxHeapWithIndicesLong(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public double average() {
		// Division is done in double, so an empty vector yields 0.0 / 0 = NaN instead of throwing;
		// sumLong itself can wrap on overflow.
		return (double) this.sumLong() / this.size();
	}

	@Override
	protected double squaredEuclideanNorm() {
		// Squares and their sum are kept in a long and only converted to double on return, so
		// large values can overflow before the conversion.
		long s = 0L;
		for (int i = 0; i < this.size(); i++) {
			final long a = this.readLong(i);
			s += a * a;
		}
		return s;
	}

	@Override
	public long quantileLong(final double r) {
		return quantileLong(0, this.size(), r);
	}

	@Override
	public long quantileLong(int position, int lgth, final double r) {
		// Accepts r in (0, 1]; r = 1 passes this check.
		if ((r <= 0) || (r > 1)) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		// If nearestRank returns n, a min-heap of the lgth - n + 1 largest values has the n-th
		// smallest value at its root. For example, lgth = 10 and n = 9 give k = 2, and the root is
		// the second largest. The upper half uses this form because it keeps the heap small.
		if (r >= 0.5) {
			return topKMinHeapLong(position, lgth, (lgth - nearestRank(lgth, r) + 1)).peek();
		} else {
			// For r < 0.5 a max-heap of the n smallest values has the n-th smallest at its root.
			return bottomKMaxHeapLong(position, lgth, nearestRank(lgth, r)).peek();
		}
	}

	@Override
	public int quantileIndex(int position, int lgth, final double r) {
		if ((r <= 0) || (r > 1)) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			// peekIndex gives the root's position relative to position, as stored by the indices
			// heap.
			return topKMinHeapWithIndicesLong(position, lgth, (lgth - nearestRank(lgth, r) + 1)).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesLong(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Registered during static initialization, so the id exists before any instance can be asked
	 * for it.
	 */
	private static final int clazzId = VectorBindings.addVectorClass(ArrayLongVector.class);

	/**
	 * @return the id this class has been binded with.
	 */
	@Override
	public int getBindingId() {
		return clazzId;
	}

	/**
	 * Has no members; it is referenced only in the block registration below.
	 */
	public static class ArrayLongVectorBlock {

	}

	private static final int blockId = VectorBindings.addVectorClass(ArrayLongVectorBlock.class);

	/**
	 * @return the id this class has been binded with.
	 */
	@Override
	public int getBlockBindingId() {
		return blockId;
	}

	@Override
	protected long getArrayFootPrint() {
		// Footprint is computed from the long element type and the current array length.
		return AMemoryStatistic.arrayHeapFootPrint(long.class, underlying.length);
	}
}
