package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.heap.impl.MaxHeapFloat;
import com.selsaren.heap.impl.MaxHeapFloatWithIndices;
import com.selsaren.heap.impl.MinHeapFloat;
import com.selsaren.heap.impl.MinHeapFloatWithIndices;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.vector.impl.FloatBlockVector;

import java.util.Arrays;
import java.util.Objects;

/**
 * Vector of floats backed directly by a float array. The array's length is the vector size,
 * so the vector never grows or shrinks. Floats are widened when read as doubles.
 */
public class ArrayFloatVector extends AArrayVector {

	private static final long serialVersionUID = 1L;

	protected static final IAllocationSettings allocationSettings = VectorsAllocationSettings.createFloat(-1);

	protected final float[] underlying;

	/**
	 * The array is wrapped, not copied. A null array is rejected at construction.
	 */
	public ArrayFloatVector(final float[] underlying) {
		this.underlying = Objects.requireNonNull(underlying,
				getClass().getSimpleName() + " does not support wrapping null values.");
	}

	/**
	 * Returns the live backing array itself.
	 */
	public float[] getUnderlying() {
		return underlying;
	}

	/**
	 * Returns a new vector and leaves this one as it is; sortInPlace below reorders the backing
	 * array instead.
	 */
	@Override
	public ITransientVector sort() {
		final float[] a = toFloatArray();
		// Arrays.sort orders -0.0f before 0.0f and puts NaN values last.
		Arrays.sort(a);
		return new ArrayFloatVector(a);
	}

	@Override
	public void sortInPlace() {
		// Reorders the backing array, so callers holding getUnderlying see the new order too.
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
			// floatValue may round: a Double, or a long above 2^24 in magnitude, can lose
			// precision in a float.
			writeFloat(index, ((Number) value).floatValue());
		}
	}

	@Override
	public Float read(final int index) {
		return readFloat(index);
	}

	@Override
	public float readFloat(final int index) {
		return underlying[index];
	}

	@Override
	public double readDouble(final int index) {
		// Widening a float to a double is exact.
		return underlying[index];
	}

	@Override
	public void writeFloat(final int index, final float value) {
		underlying[index] = value;
	}

	@Override
	public void addFloat(final int index, final float value) {
		underlying[index] += value;
	}

	@Override
	public void copyTo(final float[] dst) {
		// Copies dst.length elements from index 0; a dst longer than this vector makes arraycopy
		// throw.
		System.arraycopy(underlying, 0, dst, 0, dst.length);
	}

	@Override
	public void copyFrom(final float[] src) {
		// Overwrites only the first src.length elements; the rest keep their values.
		System.arraycopy(src, 0, underlying, 0, src.length);
	}

	@Override
	public void transfer(final int position, final float[] dest) {
		// Reads dest.length elements starting at position into dest from index 0.
		System.arraycopy(underlying, position, dest, 0, dest.length);
	}

	@Override
	public void write(final int position, final float[] src) {
		System.arraycopy(src, 0, underlying, position, src.length);
	}

	@Override
	public void scale(final int position, final int lgth, final float v) {
		// The range is [position, position + lgth); an lgth of zero scales nothing.
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			underlying[pos] *= v;
		}
	}

	@Override
	public void scale(final int position, final int lgth, final long v) {
		// The long is rounded to the nearest float, so above 2^24 in magnitude the factor may
		// differ from v.
		scale(position, lgth, (float) v);
	}

	@Override
	public void scale(final int position, final int lgth, final int v) {
		scale(position, lgth, (float) v);
	}

	@Override
	public int hashCode(final int position, final int lgth) {
		// Starts at 1, so an empty range hashes to 1. floatToIntBits gives every NaN the same bits
		// and keeps 0.0f and -0.0f apart.
		int result = 1;
		for (int pos = position, end = position + lgth; pos < end; pos++) {
			// The same combination as Arrays.hashCode(float[]) over the range.
			result = 31 * result + Float.floatToIntBits(underlying[pos]);
		}
		return result;
	}

	@Override
	public IRandomAccessVector subVector(final int start, final int length) {
		// A zero-length request returns before the bounds check, so its start is not checked.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}
		checkIndex(start, length);
		// The vector is a view over this array, not a copy.
		return new FloatBlockVector<>(this, start, length);
	}

	@Override
	public void reverse() {
		final float[] a = this.underlying;
		// Swaps from both ends towards the middle; with an odd length the middle element stays
		// put.
		for (int i = 0, j = a.length - 1; i < j; i++, j--) {
			final float t = a[i];
			a[i] = a[j];
			a[j] = t;
		}
	}

	@Override
	public IPrimitiveIterator topK(final int position, final int lgth, final int k) {
		// A k of zero yields an empty vector rather than a heap of capacity zero.
		if (k == 0) {
			return EmptyVector.emptyVector(getComponentType());
		}
		return topKMinHeapFloat(position, lgth, k);
	}

	/**
	 * Builds a heap with only the k greatest elements in: its root is the smallest of them.
	 */
	protected MinHeapFloat topKMinHeapFloat(final int position, final int lgth, final int k) {
		// k is the heap capacity; with lgth below k the heap ends up holding all lgth elements.
		final MinHeapFloat h = new MinHeapFloat(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final float item = this.underlying[i];
			// Strict comparison: on ties the value seen first is kept.
			if ((s < k) || (item > h.peek())) {
				// Poll before add so the heap never holds more than k elements; the evicted root
				// is the smallest kept.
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
	protected MinHeapFloatWithIndices topKMinHeapWithIndicesFloat(final int position, final int lgth, final int k) {
		final MinHeapFloatWithIndices h = new MinHeapFloatWithIndices(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final float item = this.underlying[i];
			if ((s < k) || (item > h.peek())) {
				if (s == k) {
					h.poll();
				}
				// The element at position gets index 0.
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
		return bottomKMaxHeapFloat(position, lgth, k);
	}

	/**
	 * Builds a heap with only the k smallest elements in: its root is the greatest of them.
	 */
	protected MaxHeapFloat bottomKMaxHeapFloat(final int position, final int lgth, final int k) {
		final MaxHeapFloat h = new MaxHeapFloat(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final float item = this.underlying[i];
			// Strict comparison: on ties the value seen first is kept.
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
	protected MaxHeapFloatWithIndices bottomKMaxHeapWithIndicesFloat(final int position, final int lgth, final int k) {
		final MaxHeapFloatWithIndices h = new MaxHeapFloatWithIndices(k);
		for (int i = position, end = position + lgth; i < end; i++) {
			final int s = h.size();
			final float item = this.underlying[i];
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
		checkIndex(0, k);
		final MinHeapFloatWithIndices h = topKMinHeapWithIndicesFloat(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	@Override
	public int[] bottomKIndices(final int position, final int lgth, final int k) {
		checkIndex(0, k);
		final MaxHeapFloatWithIndices h = bottomKMaxHeapWithIndicesFloat(position, lgth, k);
		h.sort();
		return h.getArrayIndices();
	}

	/**
	 * From the median up, the root of the heap of the lgth - rank + 1 greatest values is the
	 * value of that rank; below it, the root of the heap of the rank smallest values.
	 */
	@Override
	public float quantileFloat(final int position, final int lgth, final double r) {
		// r must lie in (0, 1]: zero and values above 1 throw, while 1 itself is accepted.
		if ((r <= 0) || (r > 1)) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			// Example: lgth 10 and a rank of 9 keep the 10 - 9 + 1 = 2 greatest values; their
			// root, the smaller one, is the ninth smallest.
			return topKMinHeapFloat(position, lgth, (lgth - nearestRank(lgth, r) + 1)).peek();
		} else {
			// Example: lgth 10 and a rank of 3 keep the 3 smallest values; their root, the
			// greatest, is the third smallest.
			return bottomKMaxHeapFloat(position, lgth, nearestRank(lgth, r)).peek();
		}
	}

	@Override
	public double quantileDouble(final int position, final int lgth, final double r) {
		// Widening the float quantile to a double is exact.
		return quantileFloat(position, lgth, r);
	}

	@Override
	public int quantileIndex(final int position, final int lgth, final double r) {
		if ((r <= 0) || (r > 1)) {
			throw new UnsupportedOperationException("Order of the quantile should be greater than zero and less than 1.");
		}
		if (r >= 0.5) {
			// The index is relative to position, as stored by the heaps with indices.
			return topKMinHeapWithIndicesFloat(position, lgth, (lgth - nearestRank(lgth, r) + 1)).peekIndex();
		} else {
			return bottomKMaxHeapWithIndicesFloat(position, lgth, nearestRank(lgth, r)).peekIndex();
		}
	}

	/**
	 * Registration runs once at class initialisation.
	 */
	private static final int clazzId = VectorBindings.addVectorClass(ArrayFloatVector.class);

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
	public static class ArrayFloatVectorBlock {

	}

	private static final int blockId = VectorBindings.addVectorClass(ArrayFloatVectorBlock.class);

	/**
	 * @return the id this class has been binded with.
	 */
	@Override
	public int getBlockBindingId() {
		return blockId;
	}

	@Override
	protected long getArrayFootPrint() {
		// Counts the heap size of the backing array only.
		return AMemoryStatistic.arrayHeapFootPrint(float.class, underlying.length);
	}
}
