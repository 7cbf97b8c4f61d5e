package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.heap.impl.MaxHeapDouble;
import com.selsaren.heap.impl.MaxHeapDoubleWithIndices;
import com.selsaren.heap.impl.MinHeapDouble;
import com.selsaren.heap.impl.MinHeapDoubleWithIndices;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.DoubleBlockVector;
import com.selsaren.vector.impl.EmptyVector;

import java.util.Arrays;
import java.util.Objects;

/**
 * Vector of doubles backed directly by a double array. The array's length is the vector size,
 * so the vector never grows or shrinks. Floats are widened when written.
 */
public class ArrayDoubleVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	/**
	 * One settings object is shared by all instances. The component type and getAllocationSettings
	 * come from it, whatever the array length.
	 */
	protected static final IAllocationSettings allocationSettings = VectorsAllocationSettings.createDouble(-1);

	protected final double[] underlying;

	/**
	 * The array is wrapped, not copied. A null array is rejected at construction.
	 */
	public ArrayDoubleVector(final double[] underlying) {
		this.underlying = Objects.requireNonNull(underlying,
				getClass().getSimpleName() + " does not support wrapping null values.");
	}

	/**
	 * Returns the live backing array itself.
	 */
	public double[] getUnderlying() {
		return underlying;
	}

	@Override
	public ITransientVector sort() {
		// Sorts a copy and leaves this vector untouched. Arrays.sort puts -0.0 before 0.0 and NaN
		// values last.
		final double[] a = toDoubleArray();
		Arrays.sort(a);
		return new ArrayDoubleVector(a);
	}

	@Override
	public void sortInPlace() {
		// Reorders the shared array, so views and holders of getUnderlying see the change.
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

	/**
	 * Values that are not Numbers, null included, are ignored.
	 */
	@Override
	public void write(final int index, final Object value) {
		if (value instanceof Number) {
			writeDouble(index, ((Number) value).doubleValue());
		}
	}

	@Override
	public Double read(final int index) {
		return readDouble(index);
	}

	@Override
	public double readDouble(final int index) {
		return underlying[index];
	}

	@Override
	public void writeDouble(final int index, final double value) {
		underlying[index] = value;
	}

	@Override
	public void writeFloat(final int index, final float value) {
		// Float to double widening is exact.
		underlying[index] = value;
	}

	@Override
	public void addDouble(final int index, final double value) {
		underlying[index] += value;
	}

	@Override
	public void addFloat(final int index, final float value) {
		underlying[index] += value;
	}

	@Override
	public void copyTo(final double[] dst) {
		// A dst longer than the vector throws IndexOutOfBoundsException, and nothing is copied.
		System.arraycopy(underlying, 0, dst, 0, dst.length);
	}

	@Override
	public void copyFrom(final double[] src) {
		// An src longer than the vector throws IndexOutOfBoundsException, and nothing is copied.
		System.arraycopy(src, 0, underlying, 0, src.length);
	}

	@Override
	public void transfer(final int position, final double[] dest) {
		System.arraycopy(underlying, position, dest, 0, dest.length);
	}

	@Override
	public void write(final int position, final double[] src) {
		System.arraycopy(src, 0, underlying, position, src.length);
	}

	@Override
	public void scale(final int position, final int lgth, final double v) {
		// No range check. An index past the array throws after the earlier elements have already
		// been scaled.
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			underlying[pos] *= v;
		}
	}

	@Override
	public void scale(final int position, final int lgth, final float v) {
		// Long factors are converted to double, so values beyond 2^53 are rounded.
		scale(position, lgth, (double) v);
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		scale(position, lgth, (double) v);
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		scale(position, lgth, (double) v);
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		// An empty range hashes to 1, as Arrays.hashCode does for an empty array.
		int result = 1;
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The same combination as Arrays.hashCode(double[]) over the range.
			final long bits = Double.doubleToLongBits(underlying[pos]);
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// Checked before checkIndex, so a zero length never throws, whatever start is.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}
		checkIndex(start, length);
		// The vector is a view over this array, not a copy.
		return new DoubleBlockVector<>(this, start, length);
	}

	@Override
	public void reverse() {
		final double[] a = this.underlying;
		// Swaps inward until the indices meet. With an odd length, the middle element stays put.
		for (int i = 0, j = a.length - 1; i < j; i++, j--) {
			final double t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// Returns early so that no heap of capacity 0 is built.
		if (k == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		return topKMinHeapDouble(position, lgth, k);
	}

	/**
	 * Builds a heap with only the k greatest elements in: its root is the smallest of them.
	 */
	protected MinHeapDouble topKMinHeapDouble(final int position, final int lgth, final int k) {
		final MinHeapDouble h = new MinHeapDouble(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = this.underlying[i];
			// Strict comparison: on ties the value seen first is kept.
			if ((s < k) || (item > h.peek())) {
				// When the heap is full, the root is dropped before adding, so the heap never
				// holds more than k items.
				if (s == k) {
					h.poll();
				}
				h.add(item);
			}
		}
		return h;
	}

	/**
	 * Builds a heap with only the k greatest elements in, with their indices relative to
	 * position.
	 */
	protected MinHeapDoubleWithIndices topKMinHeapWithIndicesDouble(final int position, final int lgth, final int k) {
		final MinHeapDoubleWithIndices h = new MinHeapDoubleWithIndices(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = this.underlying[i];
			if ((s < k) || (item > h.peek())) {
				if (s == k) {
					h.poll();
				}
				// Indices are relative to position. With position 5, the element at 7 is recorded
				// as 2.
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int lgth, final int k) {
		if (k == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		return bottomKMaxHeapDouble(position, lgth, k);
	}

	/**
	 * Builds a heap with only the k smallest elements in: its root is the greatest of them.
	 */
	protected MaxHeapDouble bottomKMaxHeapDouble(final int position, final int lgth, final int k) {
		final MaxHeapDouble h = new MaxHeapDouble(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = this.underlying[i];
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
	 * Builds a heap with only the k smallest elements in, with their indices relative to
	 * position.
	 */
	protected MaxHeapDoubleWithIndices bottomKMaxHeapWithIndicesDouble(final int position, final int lgth, final int k) {
		final MaxHeapDoubleWithIndices h = new MaxHeapDoubleWithIndices(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final double item = this.underlying[i];
			if ((s < k) || (item < h.peek())) {
				if (s == k) {
					h.poll();
				}
				h.add(item, i - position);
			}
		}
		return h;
	}

	@Override
	public int[] topKIndices(final int position, final int lgth, final int k) {
		// Checks k against the whole vector, not against lgth.
		checkIndex(0, k);
		final MinHeapDoubleWithIndices h = topKMinHeapWithIndicesDouble(position, lgth, k);
		// Sorting orders the entries by value, so the returned indices follow increasing values.
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		checkIndex(0, k);
		final MaxHeapDoubleWithIndices h = bottomKMaxHeapWithIndicesDouble(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	/**
	 * From the median up, the root of the heap of the lgth - rank + 1 greatest values is the
	 * value of that rank; below it, the root of the heap of the rank smallest values.
	 */
	@Override
	public double quantileDouble(final int position, final int lgth, final double r) {
		// r outside ]0, 1] throws UnsupportedOperationException. r = 1 is accepted.
		if ((r <= 0) || (r > 1)) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		// With lgth 10 and r 0.9, the rank is 9. The heap keeps the 10 - 9 + 1 = 2 greatest
		// values, and its root is the 9th smallest. With r 0.2, the rank is 2, and the root of the
		// 2 smallest values is the answer. Splitting at 0.5 keeps the heap at no more than about
		// half the range.
		if (r >= 0.5) {
			return topKMinHeapDouble(position, lgth, (lgth - nearestRank(lgth, r) + 1)).peek();
		} else {
			return bottomKMaxHeapDouble(position, lgth, nearestRank(lgth, r)).peek();
		}
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		if ((r <= 0) || (r > 1)) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			// The index is relative to position, as in the heap builders.
			return topKMinHeapWithIndicesDouble(position, lgth, (lgth - nearestRank(lgth, r) + 1)).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesDouble(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Registration runs once at class initialisation.
	 */
	private static final int clazzId = VectorBindings.addVectorClass(ArrayDoubleVector.class);

	/**
	 * @return the id this class has been binded with.
	 */
	@Override
	public int getBindingId() {
		return clazzId;
	}

	/**
	 * Empty class used only to obtain a separate binding id for blocks.
	 */
	public static class ArrayDoubleVectorBlock {

	}

	/**
	 * Registered under its own class, so the block binding id differs from the vector binding id
	 * of the same array.
	 */
	private static final int blockId = VectorBindings.addVectorClass(ArrayDoubleVectorBlock.class);

	/**
	 * @return the id this class has been binded with.
	 */
	@Override
	public int getBlockBindingId() {
		return blockId;
	}

	@Override
	protected long getArrayFootPrint() {
		// Depends only on the array length, which never changes.
		return AMemoryStatistic.arrayHeapFootPrint(double.class, underlying.length);
	}
}
