package com.selsaren.vector;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.util.IPrimitiveIterator;

/**
 * A fixed size vector of values of a single component type (see
 * {@link com.selsaren.store.Types}). Values are read and written by index, the whole vector can
 * be copied to or from arrays, and vectors combine element by element through the
 * {@link IVectorBinding} bound to their pair of classes.
 */
public interface IVector extends IMemoryMonitored {

	/**
	 * @return the number of elements of this vector.
	 */
	int size();

	/**
	 * @return the component type of the elements, one of the {@link com.selsaren.store.Types}
	 *         TYPE_ constants.
	 */
	int getComponentType();

	/**
	 * @return the id with which the class of this vector is registered in
	 *         {@link com.selsaren.vector.binding.impl.VectorBindings}.
	 */
	int getBindingId();

	/**
	 * Reads an element as an object.
	 *
	 * @param index the index of the element
	 * @return the element, boxed for primitive vectors
	 */
	Object read(int index);

	/**
	 * Writes an element given as an object.
	 *
	 * @param index the index of the element
	 * @param value the new value
	 */
	void write(int index, Object value);

	/** Reads an element as a double. */
	double readDouble(int index);

	/** Reads an element as a float. */
	float readFloat(int index);

	/** Reads an element as a long. */
	long readLong(int index);

	/** Reads an element as an int. */
	int readInt(int index);

	/** Writes a double element. */
	void writeDouble(int index, double value);

	/** Writes a float element. */
	void writeFloat(int index, float value);

	/** Writes a long element. */
	void writeLong(int index, long value);

	/** Writes an int element. */
	void writeInt(int index, int value);

	/** Adds a double to an element. */
	void addDouble(int index, double value);

	/** Adds a float to an element. */
	void addFloat(int index, float value);

	/** Adds a long to an element. */
	void addLong(int index, long value);

	/** Adds an int to an element. */
	void addInt(int index, int value);

	/** Copies the first dst.length elements into dst. */
	void copyTo(double[] dst);

	/** Copies the first dst.length elements into dst. */
	void copyTo(float[] dst);

	/** Copies the first dst.length elements into dst. */
	void copyTo(long[] dst);

	/** Copies the first dst.length elements into dst. */
	void copyTo(int[] dst);

	/** Writes src into the first src.length elements. */
	void copyFrom(double[] src);

	/** Writes src into the first src.length elements. */
	void copyFrom(float[] src);

	/** Writes src into the first src.length elements. */
	void copyFrom(long[] src);

	/** Writes src into the first src.length elements. */
	void copyFrom(int[] src);

	/**
	 * Writes the elements of the given vector into the first elements of this one.
	 *
	 * @param vector the source vector, not longer than this one
	 */
	void copyFrom(IVector vector);

	/** Adds the given vector to this one, element by element. */
	void plus(IVector vector);

	/** Adds the positive elements of the given vector to this one. */
	void plusPositiveValues(IVector vector);

	/** Adds the negative elements of the given vector to this one. */
	void plusNegativeValues(IVector vector);

	/** Subtracts the given vector from this one, element by element. */
	void minus(IVector vector);

	/** Subtracts the positive elements of the given vector from this one. */
	void minusPositiveValues(IVector vector);

	/** Subtracts the negative elements of the given vector from this one. */
	void minusNegativeValues(IVector vector);

	/** Multiplies every element by v. */
	void scale(double v);

	/** Multiplies every element by v. */
	void scale(float v);

	/** Multiplies every element by v. */
	void scale(long v);

	/** Multiplies every element by v. */
	void scale(int v);

	/** @return a new array holding the elements as doubles. */
	double[] toDoubleArray();

	/** @return a new array holding the elements as floats. */
	float[] toFloatArray();

	/** @return a new array holding the elements as longs. */
	long[] toLongArray();

	/** @return a new array holding the elements as ints. */
	int[] toIntArray();

	/** @return a new array holding the elements as objects. */
	Object[] toArray();

	/** @return the sum of the elements as an int. */
	int sumInt();

	/** @return the sum of the elements as a long. */
	long sumLong();

	/** @return the sum of the elements as a float. */
	float sumFloat();

	/** @return the sum of the elements as a double. */
	double sumDouble();

	/** @return the mean of the elements. */
	double average();

	/** @return the variance of the elements (mean of the squares less the square of the mean). */
	double variance();

	/**
	 * @param r the order of the quantile, in ]0, 1]
	 * @return the element at the nearest rank of order r
	 */
	double quantileDouble(double r);

	/** @see #quantileDouble(double) */
	float quantileFloat(double r);

	/** @see #quantileDouble(double) */
	long quantileLong(double r);

	/** @see #quantileDouble(double) */
	int quantileInt(double r);

	/**
	 * @param r the order of the quantile, in ]0, 1]
	 * @return the index of the element at the nearest rank of order r
	 */
	int quantileIndex(double r);

	/**
	 * @param k the number of elements to keep
	 * @return an iterator over the k greatest elements
	 */
	IPrimitiveIterator topK(int k);

	/**
	 * @param k the number of elements to keep
	 * @return an iterator over the k smallest elements
	 */
	IPrimitiveIterator bottomK(int k);

	/**
	 * @param k the number of elements to keep
	 * @return the indices of the k greatest elements, in increasing order of their values
	 */
	int[] topKIndices(int k);

	/**
	 * @param k the number of elements to keep
	 * @return the indices of the k smallest elements, in increasing order of their values
	 */
	int[] bottomKIndices(int k);

	/** @return a new on-heap vector holding the elements sorted in increasing order. */
	ITransientVector sort();

	/** Sorts the elements of this vector in increasing order. */
	void sortInPlace();

	/** Reverses the order of the elements of this vector. */
	void reverse();

	/**
	 * @param start the index of the first element
	 * @param length the number of elements
	 * @return a view over a range of this vector
	 */
	IRandomAccessVector subVector(int start, int length);

	/** @return a view of this vector with random access to its elements. */
	IRandomAccessVector toRandomAccessVector();

	/** @return a copy of this vector held in the Java heap. */
	IVector cloneOnHeap();

	/**
	 * @param maxPrintNumber the maximum number of elements to print
	 * @return a description of this vector with at most maxPrintNumber elements
	 */
	String toString(int maxPrintNumber);

}
