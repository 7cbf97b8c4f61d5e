/*
 * Stores a vector of arbitrary objects directly in a caller-supplied Object array, so element
 * reads, writes and bulk copies change that array in place. Primitive input is boxed: writeInt,
 * writeLong and writeFloat all pass through writeDouble and therefore store Double, while the
 * primitive copyFrom overloads box to the source's own wrapper type. Sorting, plus and minus,
 * ranking, quantile index and statistics throw UnsupportedOperationException. Like the long
 * vector, it registers itself and a nested marker class with VectorBindings when the class is
 * initialized.
 */
package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.impl.VectorsAllocationSettings;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.impl.EmptyVector;
import com.selsaren.vector.impl.ObjectFixedBlockVector;

import java.util.Objects;

public class ArrayObjectVector extends AArrayVector {
	private static final long serialVersionUID = -8750733733922493957L;
	protected static final IAllocationSettings allocationSettings = VectorsAllocationSettings.createObject();
	protected final Object[] underlying;

	public ArrayObjectVector(final Object[] underlying) {
		this.underlying = Objects.requireNonNull(underlying,
				getClass().getSimpleName() + " does not support wrapping null values.");
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	@Override
	public int getComponentType() {
		return allocationSettings.getComponentType();
	}

	public Object[] getUnderlying() {
		return underlying;
	}

	@Override
	public ITransientVector sort() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");

	}

	@Override
	public void sortInPlace() {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public void copyFrom(final IVector vector) {
		// Copies vector.size() elements through read, so the source must not be longer than this
		// vector.
		final int lgth = vector.size();
		final Object[] array = this.underlying;
		for (int i = 0; i < lgth; i++) {
			array[i] = vector.read(i);
		}
	}

	@Override
	public void plus(final IVector vector) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public void minus(IVector vector) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public int size() {
		return underlying.length;
	}

	@Override
	public Object read(int index) {
		return underlying[index];
	}

	@Override
	public void write(int index, final Object dst) {
		underlying[index] = dst;
	}

	@Override
	public void writeDouble(final int index, final double value) {
		underlying[index] = value;
	}

	@Override
	public void writeFloat(final int index, final float value) {
		writeDouble(index, value);
	}

	@Override
	public void writeLong(final int index, final long value) {
		// The long is widened to double before boxing, so values above 2^53 lose precision; for
		// example, 2^53 + 1 is stored as 9007199254740992.0.
		writeDouble(index, value);
	}

	@Override
	public void writeInt(final int index, final int value) {
		writeDouble(index, value);
	}

	@Override
	public void copyFrom(final float[] src) {
		final int lgth = src.length;
		final Object[] array = this.underlying;
		for (int i = 0; i < lgth; i++) {
			// Stores boxed Float here, whereas writeFloat stores Double; the same number can
			// therefore end up with different element classes depending on the call used.
			array[i] = src[i];
		}
	}

	@Override
	public void copyFrom(final long[] src) {
		final int lgth = src.length;
		final Object[] array = this.underlying;
		for (int i = 0; i < lgth; i++) {
			// Stores boxed Long, unlike writeLong, which stores Double.
			array[i] = src[i];
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		final int lgth = src.length;
		final Object[] array = this.underlying;
		for (int i = 0; i < lgth; i++) {
			// Stores boxed Integer, unlike writeInt, which stores Double.
			array[i] = src[i];
		}
	}

	@Override
	public int hashCode() {
		return hashCode(0, underlying.length);
	}

	@Override
	public int hashCode(final int position, final int length) {
		int result = 1;
		final Object[] array = this.underlying;
		for(int pos=position, i=0;i<length;i++, pos++) {
			final Object el = array[pos];
			// A null element contributes 0, so a one-element range holding null hashes to 31.
			final int bits = el == null? 0:el.hashCode();
			result = 31 * result + bits;
		}
		return result;
	}

	@Override
	public IRandomAccessVector subVector(int start, int length) {
		// The zero-length case is handled before checkIndex, so any start is accepted when length
		// is 0.
		if (length == 0) {
			return EmptyVector.emptyVector(this.getComponentType());
		}
		checkIndex(start, length);
		return new ObjectFixedBlockVector<>(this, start, length);
	}

	@Override
	public void reverse() {
		QfsArrays.reverse(underlying);
	}

	@Override
	public IVector cloneOnHeap() {
		return new ArrayObjectVector(this.toArray());
	}

	@Override
	public IPrimitiveIterator topK(int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public IPrimitiveIterator bottomK(int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public int[] topKIndices(int position, int lgth, int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public int[] bottomKIndices(int position, int lgth, int k) {
		throw new UnsupportedOperationException("This operation is not supported on Object vectors.");
	}

	@Override
	public double average() {
		throw new UnsupportedOperationException(
				"This method is not implemented for the vector " + this.getClass().getName());
	}

	@Override
	public double variance() {
		throw new UnsupportedOperationException(
				"This method is not implemented for the vector " + this.getClass().getName());
	}

	@Override
	protected double squaredEuclideanNorm() {
		throw new UnsupportedOperationException(
				"This method is not implemented for the vector " + this.getClass().getName());
	}

	@Override
	public int quantileIndex(int position, int lgth, double r) {
		throw new UnsupportedOperationException(
				"This method is not implemented for the vector " + this.getClass().getName());
	}

	/**
	 * Registered during static initialization, so the id exists before getBindingId can be called.
	 */
	private static final int clazzId = VectorBindings.addVectorClass(ArrayObjectVector.class);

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
	public static class ArrayObjectVectorBlock {

	}

	private static final int blockId = VectorBindings.addVectorClass(ArrayObjectVectorBlock.class);

	/**
	 * @return the id this class has been binded with.
	 */
	@Override
	public int getBlockBindingId() {
		return blockId;
	}

	@Override
	protected long getArrayFootPrint() {
		return AMemoryStatistic.arrayHeapFootPrint(Object.class, underlying.length);
	}
}
