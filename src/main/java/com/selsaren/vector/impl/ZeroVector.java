/*
 * Models a vector of a given size and component type whose every element reads as zero, without
 * storing any elements. Its static block registers one shared ZeroVectorBinding for ZeroVector
 * sources against array, direct and buffer vectors of doubles, floats, longs and ints. With those
 * bindings, add and subtract operations from a ZeroVector do nothing, and copyFrom writes zeros
 * into the destination. Reads, averages, variance and quantiles return zero, and sort and reverse
 * change nothing. subVector, the top-k and bottom-k iterators, and getUnderlyingArray build fresh
 * ZeroVectors from a count instead of views. Reference counting and collect are no-ops because
 * there is nothing to free.
 */
package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.Types;
import com.selsaren.util.IPrimitiveIterator;
import com.selsaren.vector.IRandomAccessVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.ITransientVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.binding.impl.GenericVectorBinding;
import com.selsaren.vector.binding.impl.VectorBindings;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.NoSuchElementException;

/**
 * Simple bouchon implementation of an all 0 Vector.
 *
 */
public class ZeroVector extends AReadOnlyVector implements ITransientVector, IReleasableVector {

	private static final long serialVersionUID = 3758192559712963108L;

	/**
	 * Static initializers run in textual order, so this class registration completes before the
	 * static block below adds bindings for ZeroVector; the id is what getBindingId reports.
	 */
	protected static final int bindingId = VectorBindings.addVectorClass(ZeroVector.class);

	final int size;

	final int componentType;

	static {
		// Each of the sixteen targets shares the same stateless ZERO_BINDING instance, covering
		// the array, array-block, direct-block and buffer-block forms of each of the four numeric
		// types.
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayDoubleVector.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayDoubleVector.ArrayDoubleVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, DirectDoubleVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, BufferDoubleVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayFloatVector.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayFloatVector.ArrayFloatVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, DirectFloatVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, BufferFloatVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayLongVector.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayLongVector.ArrayLongVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, DirectLongVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, BufferLongVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayIntegerVector.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, ArrayIntegerVector.ArrayIntegerVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, DirectIntegerVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
		VectorBindings.addVectorBinding(ZeroVector.class, BufferIntegerVectorBlock.class, ZeroVectorBinding.ZERO_BINDING);
	}

	/**
	 * The four factories differ only in the component type passed on; the constructor is
	 * package-private and does not check size.
	 */
	public static ZeroVector doubleVector(int size) {
		return new ZeroVector(size, Types.TYPE_DOUBLE);
	}

	public static ZeroVector floatVector(int size) {
		return new ZeroVector(size, Types.TYPE_FLOAT);
	}

	public static ZeroVector longVector(int size) {
		return new ZeroVector(size, Types.TYPE_LONG);
	}

	public static ZeroVector intVector(int size) {
		return new ZeroVector(size, Types.TYPE_INT);
	}

	ZeroVector(final int size, final int componentType) {
		this.size = size;
		this.componentType = componentType;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getComponentType() {
		return this.componentType;
	}

	@Override
	public void acquireReference() {
		// No-op
	}

	@Override
	public void releaseReference() {
		// No-op
	}

	@Override
	public int getBindingId() {
		return bindingId;
	}

	@Override
	public ITransientVector subVector(int start, int length) {
		// Bounds are validated against this vector first; the result then depends only on length,
		// e.g. subVector(3, 2) of a size-10 vector is a new size-2 ZeroVector.
		checkIndex(start, length);
		return new ZeroVector(length, this.componentType);
	}

	@Override
	public ITransientVector sort() {
		return this;
	}

	@Override
	public int hashCode() {
		// Because bits is always 0, each pass reduces to result = 31 * result, so size 0 gives 1,
		// size 2 gives 961, and larger sizes wrap on int overflow. Cost is linear in size even
		// though no data is read.
		int result = 1;
		for (int i = 0; i < this.size; i++) {
			final long bits = 0;
			result = 31 * result + (int) (bits ^ (bits >>> 32));
		}
		return result;
	}

	@Override
	public void sortInPlace() {
		// All values are 0s, nothing to sort
	}

	@Override
	public void reverse() {
		// All values are 0s, nothing to reverse
	}

	@Override
	public Object read(int index) {
		// Boxes the value from the typed reader that matches the content type; any other component
		// type, reachable only through the package constructor, throws IllegalStateException.
		switch (Types.getContentType(this.componentType)) {
		case 96:
			return readDouble(index);
		case 80:
			return readFloat(index);
		case 64:
			return readLong(index);
		case 48:
			return readInt(index);
		default:
			throw new IllegalStateException("Unexpected type: " + Types.getTypeString(this.componentType));
		}
	}

	@Override
	public double readDouble(int index) {
		// The index is not checked, so any index, including out-of-range ones, yields zero; the
		// same holds for the other typed readers.
		return 0;
	}

	@Override
	public float readFloat(int index) {
		return 0;
	}

	@Override
	public long readLong(int index) {
		return 0;
	}

	@Override
	public int readInt(int index) {
		return 0;
	}

	@Override
	public void copyTo(double[] dst) {
		// Only the first size slots are written, so dst must be at least size long or an
		// ArrayIndexOutOfBoundsException is thrown; any slots beyond size keep their old values.
		for (int i = 0; i < this.size; i++) {
			dst[i] = 0.0;
		}
	}

	@Override
	public void copyTo(float[] dst) {
		for (int i = 0; i < this.size; i++) {
			dst[i] = 0f;
		}
	}

	@Override
	public void copyTo(long[] dst) {
		for (int i = 0; i < this.size; i++) {
			dst[i] = 0L;
		}
	}

	@Override
	public void copyTo(int[] dst) {
		for (int i = 0; i < this.size; i++) {
			dst[i] = 0;
		}
	}

	/**
	 * This iterator will iterate over a vector full of 0
	 *
	 */
	protected static class ZeroPrimitiveIterator implements IPrimitiveIterator {

		/**
		 * The size of the vector
		 */
		protected int size;

		/**
		 * Type of the elements of the vector MUST be assigned to one of {@link Types#TYPE_BOOLEAN}, {@link Types#TYPE_INT},
		 * {@link Types#TYPE_FLOAT}, {@link Types#TYPE_DOUBLE}, {@link Types#TYPE_OBJECT}, {@link Types#TYPE_STRING},
		 * {@link Types#TYPE_LONG}
		 */
		protected int componentType;

		/**
		 * Constructor
		 * 
		 * @param size
		 */
		public ZeroPrimitiveIterator(final int size, final int componentType) {
			// size counts the elements still to be returned and is decremented on each successful
			// next call; hasNext is true until it reaches zero.
			this.size = size;
			this.componentType = componentType;
		}

		@Override
		public boolean hasNext() {
			return (this.size != 0);
		}

		@Override
		public int nextInt() {
			// The type check comes before the exhaustion check, so calling the wrong typed method
			// throws UnsupportedOperationException even on an exhausted iterator.
			if (this.componentType != Types.TYPE_INT) {
				throw new UnsupportedOperationException(
						"This method is only available for a " + ZeroVector.class.getSimpleName() + " composed of ints");
			}
			// Example: with size 2 and TYPE_INT, two nextInt calls return 0 and the third throws
			// NoSuchElementException.
			if (hasNext()) {
				--this.size;
				return 0;
			} else {
				throw new NoSuchElementException("Cannot access next int in the vector");
			}
		}

		@Override
		public long nextLong() {
			if (this.componentType != Types.TYPE_LONG) {
				throw new UnsupportedOperationException(
						"This method is only available for a " + ZeroVector.class.getSimpleName() + " composed of longs");
			}
			if (hasNext()) {
				--this.size;
				return 0;
			} else {
				throw new NoSuchElementException("Cannot access next long in the vector");
			}
		}

		@Override
		public float nextFloat() {
			if (this.componentType != Types.TYPE_FLOAT) {
				throw new UnsupportedOperationException("This method is only available for a " + ZeroVector.class.getSimpleName()
						+ " composed of floats");
			}
			if (hasNext()) {
				--this.size;
				return 0f;
			} else {
				throw new NoSuchElementException("Cannot access next float in the vector");
			}
		}

		@Override
		public double nextDouble() {
			if (this.componentType != Types.TYPE_DOUBLE) {
				throw new UnsupportedOperationException("This method is only available for a " + ZeroVector.class.getSimpleName()
						+ " composed of doubles");
			}
			if (hasNext()) {
				--this.size;
				return 0;
			} else {
				throw new NoSuchElementException("Cannot access double int in the vector");
			}
		}

		@Override
		public ITransientVector getUnderlyingArray() {
			// Built from the remaining count, so after one of three elements has been consumed
			// this returns a size-2 ZeroVector.
			return new ZeroVector(size, componentType);
		}

	}

	@Override
	public IPrimitiveIterator topK(int k) {
		// After the bound check the iterator yields exactly k zeros; it keeps this vector's
		// component type so only the matching next method works.
		checkIndex(k);
		return new ZeroPrimitiveIterator(k, this.componentType);
	}

	@Override
	public int[] topKIndices(int k) {
		checkIndex(k);
		// Every element ties at zero, so the first k positions in order are returned, e.g. k = 3
		// gives [0, 1, 2].
		final int[] res = new int[k];
		for (int i = 0; i < k; ++i) {
			res[i] = i;
		}
		return res;
	}

	@Override
	public IPrimitiveIterator bottomK(int k) {
		// Since all values are 0s, just return the topK(k)
		return topK(k);
	}

	@Override
	public int[] bottomKIndices(int k) {
		// Since all values are 0s, just return the topKIndices(k)
		return topKIndices(k);
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		// Returns itself because the typed readers already serve random access;
		// Vectors.squaredEuclideanNorm, for instance, then sums size zeros and returns 0.0.
		return this;
	}

	@Override
	public IVector cloneOnHeap() {
		// Read-only and all 0s: no copy needed
		return this;
	}

	@Override
	public double average() {
		return 0;
	}

	@Override
	public double variance() {
		return 0;
	}

	@Override
	public int quantileIndex(double r) {
		// Every position holds the same value, so index 0 and value 0 answer any rank r, without
		// checking that r is in range.
		return 0;
	}

	@Override
	public double quantileDouble(double r) {
		return 0;
	}

	@Override
	public float quantileFloat(double r) {
		return 0;
	}

	@Override
	public long quantileLong(double r) {
		return 0;
	}

	@Override
	public int quantileInt(double r) {
		return 0;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Both footprint figures are zero since no element storage is held; only the creator class
		// is recorded.
		return new MemoryStatisticBuilder().withMemoryFootPrint(0L, 0L).withCreatorClass(getClass()).build();
	}

	@Override
	public void collect() {
		/* No-op method */
	}

	/**
	 * Binding used when a ZeroVector is the source; add and subtract variants leave the
	 * destination untouched because adding or removing zeros changes nothing, and the source-type
	 * assertions only run when assertions are enabled.
	 */
	protected static class ZeroVectorBinding extends GenericVectorBinding {

		protected static final ZeroVectorBinding ZERO_BINDING = new ZeroVectorBinding();

		@Override
		public void plus(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// always do nothing as only 0s!
		}

		@Override
		public void plusPositiveValues(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// always do nothing as only 0s!
		}

		@Override
		public void plusNegativeValues(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// always do nothing as only 0s!
		}

		@Override
		public void minus(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// always do nothing as only 0s!
		}

		@Override
		public void minusPositiveValues(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// always do nothing as only 0s!
		}

		@Override
		public void minusNegativeValues(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// always do nothing as only 0s!
		}

		@Override
		public void copyFrom(final IVector source, final IVector destination) {
			assert source instanceof ZeroVector : "source is expected to be a ZeroVector, was " + source.getClass();
			// The destination must hold srcLen elements from index 0; elements past srcLen are not
			// written.
			final int srcLen = source.size();
			checkIndex(destination, 0, srcLen);
			// The switch follows the destination's content type, not the source's, so a double
			// ZeroVector can zero a long destination; an unsupported destination type throws
			// QuartetRuntimeException.
			switch (Types.getContentType(destination.getComponentType())) {
			case 96:
				for (int i = 0; i < srcLen; i++) {
					destination.writeDouble(i, 0.0);
				}
				break;
			case 80:
				for (int i = 0; i < srcLen; i++) {
					destination.writeFloat(i, 0f);
				}
				break;
			case 64:
				for (int i = 0; i < srcLen; i++) {
					destination.writeLong(i, 0L);
				}
				break;
			case 48:
				for (int i = 0; i < srcLen; i++) {
					destination.writeInt(i, 0);
				}
				break;
			default:
				throw new QuartetRuntimeException("Unsupported type: " + Types.getTypeString(destination.getComponentType()));
			}
		}

		@Override
		public boolean equals(IVector v1, IVector v2) {
			assert v1 instanceof ZeroVector : "v1 is expected to be a ZeroVector, was " + v1.getClass();
			int lgth = v1.size();
			// Vectors of different size or component type are unequal before any element is read.
			if (lgth != v2.size() || v1.getComponentType() != v2.getComponentType()) {
				return false;
			}
			switch (Types.getContentType(v1.getComponentType())) {
			case 96:
				// Comparing bit patterns rather than values means a v2 element of -0.0 or NaN
				// makes the vectors unequal, e.g. [0.0, -0.0] is not equal to a size-2 double
				// ZeroVector even though -0.0 == 0.0 in Java.
				long zeroDbl = Double.doubleToLongBits(0.0);
				for (int i = 0; i < lgth; i++) {
					if (zeroDbl != Double.doubleToLongBits(v2.readDouble(i))) {
						return false;
					}
				}
				break;
			case 80:
				// The float branch follows the same bit-pattern rule, so -0f also counts as a
				// mismatch.
				int zeroFlt = Float.floatToIntBits(0f);
				for (int i = 0; i < lgth; i++) {
					if (zeroFlt != Float.floatToIntBits(v2.readFloat(i))) {
						return false;
					}
				}
				break;
			case 64:
				// Long and int elements have one zero, so plain comparison is enough here and in
				// the int branch.
				long zeroLng = 0L;
				for (int i = 0; i < lgth; i++) {
					if (zeroLng != v2.readLong(i)) {
						return false;
					}
				}
				break;
			case 48:
				int zeroInt = 0;
				for (int i = 0; i < lgth; i++) {
					if (zeroInt != v2.readInt(i)) {
						return false;
					}
				}
				break;
			default:
				throw new QuartetRuntimeException("Unsupported type: " + Types.getTypeString(v1.getComponentType()));
			}
			// Reached only when every element of v2 matched, which includes the empty case where
			// both sizes are 0.
			return true;
		}
	}
}
