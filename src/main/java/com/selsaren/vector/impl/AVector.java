package com.selsaren.vector.impl;

import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;
import com.selsaren.vector.binding.impl.VectorBindings;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base of the vectors. Element-wise operations between two vectors go through the
 * {@link com.selsaren.vector.IVectorBinding binding} of their pair of classes, and the operations
 * that a vector does not override are written here on top of its element accessors.
 * <p>
 * The typed accessors refuse the call unless a subclass overrides them: a vector reads its own
 * type and the wider type of the same family only, and writes its own type and the narrower one.
 */
public abstract class AVector implements IVector, Serializable {

	private static final long serialVersionUID = 1L;

	/** Number of elements that {@link #toString()} prints. */
	protected static final int MAX_PRINT_NUMBER = 10;

	/**
	 * Checks that an index lies inside this vector.
	 *
	 * @param index the index
	 * @throws IndexOutOfBoundsException if it does not
	 */
	public void checkIndex(final int index) {
		// size() is called for each check, so a vector whose size changes is checked against its
		// current size.
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException("Cannot access index " + index + " in a vector of size " + size());
		}
	}

	/**
	 * Checks that a range lies inside this vector.
	 *
	 * @param start the first index of the range
	 * @param length the length of the range
	 * @throws IndexOutOfBoundsException if it does not
	 */
	public void checkIndex(final int start, final int length) {
		// Written as length > size - start so that a large length cannot overflow into a pass.
		if (start < 0 || length < 0 || length > size() - start) {
			throw new IndexOutOfBoundsException("Cannot access between index " + start + " and " + (start + length)
					+ " in a vector of size " + size());
		}
	}

	/**
	 * @return the exception refusing an operation that this vector does not support.
	 */
	protected UnsupportedOperationException refused() {
		// Typed accessors and scale use this message; read-only vectors use their own.
		return new UnsupportedOperationException("This method is not implemented for the vector " + getClass().getName());
	}

	@Override
	public abstract Object read(int index);

	@Override
	public abstract void write(int index, Object value);

	@Override
	public double readDouble(final int index) {
		throw refused();
	}

	@Override
	public float readFloat(final int index) {
		throw refused();
	}

	@Override
	public long readLong(final int index) {
		throw refused();
	}

	@Override
	public int readInt(final int index) {
		throw refused();
	}

	@Override
	public void writeDouble(final int index, final double value) {
		throw refused();
	}

	@Override
	public void writeFloat(final int index, final float value) {
		throw refused();
	}

	@Override
	public void writeLong(final int index, final long value) {
		throw refused();
	}

	@Override
	public void writeInt(final int index, final int value) {
		throw refused();
	}

	@Override
	public void addDouble(final int index, final double value) {
		// The read and the write are two separate steps, so the addition is not atomic.
		writeDouble(index, readDouble(index) + value);
	}

	@Override
	public void addFloat(final int index, final float value) {
		writeFloat(index, readFloat(index) + value);
	}

	@Override
	public void addLong(final int index, final long value) {
		writeLong(index, readLong(index) + value);
	}

	@Override
	public void addInt(final int index, final int value) {
		// The int sum wraps silently on overflow.
		writeInt(index, readInt(index) + value);
	}

	@Override
	public void copyTo(final double[] dst) {
		// An array shorter than the vector receives only the leading elements.
		checkIndex(0, dst.length);
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readDouble(i);
		}
	}

	@Override
	public void copyTo(final float[] dst) {
		checkIndex(0, dst.length);
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readFloat(i);
		}
	}

	@Override
	public void copyTo(final long[] dst) {
		checkIndex(0, dst.length);
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readLong(i);
		}
	}

	@Override
	public void copyTo(final int[] dst) {
		checkIndex(0, dst.length);
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readInt(i);
		}
	}

	@Override
	public void copyFrom(final double[] src) {
		// Only src.length elements are written, so the rest of the vector keeps its values.
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeDouble(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final float[] src) {
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeFloat(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final long[] src) {
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeLong(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		checkIndex(0, src.length);
		for (int i = 0; i < src.length; i++) {
			writeInt(i, src[i]);
		}
	}

	@Override
	public double[] toDoubleArray() {
		final double[] a = new double[size()];
		copyTo(a);
		return a;
	}

	@Override
	public float[] toFloatArray() {
		final float[] a = new float[size()];
		copyTo(a);
		return a;
	}

	@Override
	public long[] toLongArray() {
		final long[] a = new long[size()];
		copyTo(a);
		return a;
	}

	@Override
	public int[] toIntArray() {
		final int[] a = new int[size()];
		copyTo(a);
		return a;
	}

	@Override
	public Object[] toArray() {
		final Object[] a = new Object[size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = read(i);
		}
		return a;
	}

	/**
	 * The binding is the one registered for the class of the source vector and the class of this
	 * vector, the destination.
	 */
	@Override
	public void copyFrom(final IVector vector) {
		// The binding is keyed by the source id first and the destination id second, so the order
		// of the arguments matters.
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).copyFrom(vector, this);
	}

	@Override
	public void plus(final IVector vector) {
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).plus(vector, this);
	}

	@Override
	public void plusPositiveValues(final IVector vector) {
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).plusPositiveValues(vector, this);
	}

	@Override
	public void plusNegativeValues(final IVector vector) {
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).plusNegativeValues(vector, this);
	}

	@Override
	public void minus(final IVector vector) {
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).minus(vector, this);
	}

	@Override
	public void minusPositiveValues(final IVector vector) {
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).minusPositiveValues(vector, this);
	}

	@Override
	public void minusNegativeValues(final IVector vector) {
		VectorBindings.getBinding(vector.getBindingId(), getBindingId()).minusNegativeValues(vector, this);
	}

	@Override
	public void scale(final double v) {
		throw refused();
	}

	@Override
	public void scale(final float v) {
		throw refused();
	}

	@Override
	public void scale(final long v) {
		throw refused();
	}

	@Override
	public void scale(final int v) {
		throw refused();
	}

	@Override
	public int sumInt() {
		int sum = 0;
		for (int i = 0; i < size(); i++) {
			// The int sum wraps silently on overflow; sumLong avoids this for int vectors.
			sum += readInt(i);
		}
		return sum;
	}

	@Override
	public long sumLong() {
		long sum = 0L;
		for (int i = 0; i < size(); i++) {
			sum += readLong(i);
		}
		return sum;
	}

	@Override
	public float sumFloat() {
		float sum = 0f;
		for (int i = 0; i < size(); i++) {
			// The sum is accumulated in float precision and may lose small terms.
			sum += readFloat(i);
		}
		return sum;
	}

	@Override
	public double sumDouble() {
		double sum = 0d;
		for (int i = 0; i < size(); i++) {
			sum += readDouble(i);
		}
		return sum;
	}

	/**
	 * Integral vectors are summed as longs, floating point vectors as doubles. An empty vector
	 * gives NaN.
	 */
	@Override
	public double average() {
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
		case Types.CONTENT_LONG:
			// Summing as a long keeps int vectors from overflowing: two elements of 2,147,483,647
			// average to 2,147,483,647.
			return (double) sumLong() / size();
		case Types.CONTENT_FLOAT:
		case Types.CONTENT_DOUBLE:
			// An empty vector gives 0.0 / 0, which is NaN, in both branches.
			return sumDouble() / size();
		default:
			throw refused();
		}
	}

	@Override
	public double variance() {
		final double average = average();
		// The variance is the mean of the squares minus the square of the mean. For [1, 3]: 10 / 2
		// - 2 * 2 = 1. An empty vector gives NaN.
		return squaredEuclideanNorm() / size() - average * average;
	}

	/**
	 * @return the sum of the squares of the elements.
	 */
	protected double squaredEuclideanNorm() {
		return Vectors.squaredEuclideanNorm(this);
	}

	/**
	 * Ranks are computed on an on-heap copy.
	 */
	@Override
	public double quantileDouble(final double r) {
		return cloneOnHeap().quantileDouble(r);
	}

	@Override
	public float quantileFloat(final double r) {
		return cloneOnHeap().quantileFloat(r);
	}

	@Override
	public long quantileLong(final double r) {
		return cloneOnHeap().quantileLong(r);
	}

	@Override
	public int quantileInt(final double r) {
		return cloneOnHeap().quantileInt(r);
	}

	@Override
	public int quantileIndex(final double r) {
		return cloneOnHeap().quantileIndex(r);
	}

	@Override
	public IPrimitiveIterator topK(final int k) {
		return cloneOnHeap().topK(k);
	}

	@Override
	public IPrimitiveIterator bottomK(final int k) {
		return cloneOnHeap().bottomK(k);
	}

	@Override
	public int[] topKIndices(final int k) {
		return cloneOnHeap().topKIndices(k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return cloneOnHeap().bottomKIndices(k);
	}

	@Override
	public ITransientVector sort() {
		// This vector is left unchanged; only the copy is sorted.
		final IVector copy = cloneOnHeap();
		copy.sortInPlace();
		return (ITransientVector) copy;
	}

	@Override
	public void sortInPlace() {
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT: {
			final int[] a = toIntArray();
			// Arrays.sort orders -0.0 before 0.0 and NaN last for floats and doubles, and the
			// sorted values are written back in place.
			Arrays.sort(a);
			copyFrom(a);
			break;
		}
		case Types.CONTENT_LONG: {
			final long[] a = toLongArray();
			Arrays.sort(a);
			copyFrom(a);
			break;
		}
		case Types.CONTENT_FLOAT: {
			final float[] a = toFloatArray();
			Arrays.sort(a);
			copyFrom(a);
			break;
		}
		case Types.CONTENT_DOUBLE: {
			final double[] a = toDoubleArray();
			Arrays.sort(a);
			copyFrom(a);
			break;
		}
		default:
			throw refused();
		}
	}

	@Override
	public void reverse() {
		// Elements are swapped as boxed objects, so write(int, Object) must work. The middle
		// element of an odd size is left untouched.
		for (int i = 0, j = size() - 1; i < j; i++, j--) {
			final Object a = read(i);
			write(i, read(j));
			write(j, a);
		}
	}

	/**
	 * A random access vector is its own view; other vectors give the view over their whole range.
	 */
	@Override
	public IRandomAccessVector toRandomAccessVector() {
		if (this instanceof IRandomAccessVector) {
			return (IRandomAccessVector) this;
		}
		// The view covers the whole vector, from index 0 to size().
		return subVector(0, size());
	}

	/**
	 * The copy is the array vector of the content type.
	 */
	@Override
	public IVector cloneOnHeap() {
		switch (Types.getContentType(getComponentType())) {
		case Types.CONTENT_INT:
			return new ArrayIntegerVector(toIntArray());
		case Types.CONTENT_LONG:
			return new ArrayLongVector(toLongArray());
		case Types.CONTENT_FLOAT:
			return new ArrayFloatVector(toFloatArray());
		case Types.CONTENT_DOUBLE:
			return new ArrayDoubleVector(toDoubleArray());
		default:
			// Content that is not numeric is copied element by element as objects.
			return new ArrayObjectVector(toArray());
		}
	}

	/**
	 * Vectors equal element by element hash alike whatever their storage: each element is hashed
	 * as java.util.Arrays hashes the array of the content type.
	 */
	@Override
	public int hashCode() {
		int result = 1;
		final int contentType = Types.getContentType(getComponentType());
		for (int i = 0; i < size(); i++) {
			final int h;
			switch (contentType) {
			case Types.CONTENT_INT:
				h = readInt(i);
				break;
			case Types.CONTENT_LONG:
				// Long.hashCode folds the value the same way Arrays.hashCode(long[]) does.
				h = Long.hashCode(readLong(i));
				break;
			case Types.CONTENT_FLOAT:
				h = Float.floatToIntBits(readFloat(i));
				break;
			case Types.CONTENT_DOUBLE:
				h = Long.hashCode(Double.doubleToLongBits(readDouble(i)));
				break;
			default:
				final Object o = read(i);
				// Null elements hash to 0. An empty vector hashes to 1.
				h = o == null ? 0 : o.hashCode();
			}
			result = 31 * result + h;
		}
		return result;
	}

	/**
	 * Two vectors are equal when the binding of their classes finds the same size, component type
	 * and elements.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IVector)) {
			return false;
		}
		final IVector other = (IVector) obj;
		// The binding is keyed by this vector first and the other second, so the same pair can
		// reach a different binding depending on which side equals is called on.
		return VectorBindings.getBinding(getBindingId(), other.getBindingId()).equals(this, other);
	}

	@Override
	public String toString(final int maxPrintNumber) {
		final int size = size();
		final int n = Math.min(size, maxPrintNumber);
		final StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(read(i));
		}
		if (n < size) {
			// For a size of 12 and a limit of 10, the result is "[e0, ..., e9, ...]". A limit of 0
			// gives "[...]", and an empty vector gives "[]".
			sb.append(n > 0 ? ", ..." : "...");
		}
		return sb.append("]").toString();
	}

	@Override
	public String toString() {
		return toString(MAX_PRINT_NUMBER);
	}

}
