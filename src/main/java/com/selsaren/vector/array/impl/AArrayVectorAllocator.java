package com.selsaren.vector.array.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;

/**
 * Allocator of vectors backed each by its own Java array. The garbage collector reclaims and
 * compacts them, so there is nothing to reallocate or release.
 */
public abstract class AArrayVectorAllocator implements IVectorAllocator {

	/** The settings of the vectors allocated here. */
	protected final IAllocationSettings allocationSettings;

	/**
	 * @param allocationSettings the settings of the vectors allocated here
	 */
	public AArrayVectorAllocator(final IAllocationSettings allocationSettings) {
		// The settings are only returned. The vectors ignore them, and each array's length is the
		// vector size.
		this.allocationSettings = allocationSettings;
	}

	@Override
	public void reallocateVector(final IVector vector) {
		// No-op: array vectors are moved by the garbage collector.
	}

	@Override
	public IVector copy(final IVector toCopy) {
		// Any source vector is accepted. copyFrom(IVector) converts its elements into this
		// allocator's type, and the new vector has exactly toCopy.size() elements.
		final IVector copy = allocateNewVector(toCopy.size());
		copy.copyFrom(toCopy);
		return copy;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return allocationSettings;
	}

	/**
	 * Allocator of {@link ArrayIntegerVector}s.
	 */
	public static class ArrayIntegerVectorAllocator extends AArrayVectorAllocator {

		/**
		 * @param allocationSettings the settings of the vectors allocated here
		 */
		public ArrayIntegerVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			// The new array starts zeroed. A length of 0 gives an empty vector, and a negative
			// length throws NegativeArraySizeException.
			return new ArrayIntegerVector(new int[length]);
		}
	}

	/**
	 * Allocator of {@link ArrayLongVector}s.
	 */
	public static class ArrayLongVectorAllocator extends AArrayVectorAllocator {

		/**
		 * @param allocationSettings the settings of the vectors allocated here
		 */
		public ArrayLongVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			return new ArrayLongVector(new long[length]);
		}
	}

	/**
	 * Allocator of {@link ArrayFloatVector}s.
	 */
	public static class ArrayFloatVectorAllocator extends AArrayVectorAllocator {

		/**
		 * @param allocationSettings the settings of the vectors allocated here
		 */
		public ArrayFloatVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			return new ArrayFloatVector(new float[length]);
		}
	}

	/**
	 * Allocator of {@link ArrayDoubleVector}s.
	 */
	public static class ArrayDoubleVectorAllocator extends AArrayVectorAllocator {

		/**
		 * @param allocationSettings the settings of the vectors allocated here
		 */
		public ArrayDoubleVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int length) {
			return new ArrayDoubleVector(new double[length]);
		}
	}

}
