/*
 * Combines a float source vector, read straight from native memory, into a destination vector
 * backed by a double[] array, element by element: add, subtract, add or subtract only the positive
 * or negative parts, copy, or apply a DoubleBinaryOperator. Each implemented operation takes the
 * same path. It takes a fence from the base binding, casts the two arguments and checks the
 * destination against the source size. It then reads a block and position pair that passes
 * validation, turns it into a start address, and walks 4-byte floats, widening each to double.
 * vector1 is the source and is only read; vector2 is the destination and is written in place from
 * index 0.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link com.selsaren.vector.IVectorBinding} between {@link com.selsaren.vector.direct.IDirectFloatVector} and {@link com.selsaren.vector.array.IArrayDoubleVector}
 */
public class DirectFloatToArrayDoubleVectorBinding extends AVectorBinding {


	/**
	 * Adds each widened source float into the matching destination slot, so dst[i] += src[i] for i
	 * in 0..srcSize-1. For example, src [1.5, -2] onto dst [1, 1] gives [2.5, -1]. Destination
	 * slots at srcSize and beyond keep their values.
	 */
	@Override
	public void plus(IVector vector1, IVector vector2) {
		// The fence may be null, so it is released only when non-null. The release sits in the
		// finally block, so a failed cast or size check still lets it go.
		final Object fence = this.acquireFence();
		try {
			// Only the raw IBlockVector type is checked at runtime; the type parameter is
			// unchecked. Passing the vectors in the wrong order throws ClassCastException here,
			// before anything is written.
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>)vector1;
			final ArrayDoubleVector dstArrVec  = (ArrayDoubleVector) vector2;

			final int srcSize = srcBlkVec.size();
			// The destination size check runs before any source float is read or any destination
			// slot is written.
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			// If the first plain read of block and position does not validate, both are re-read
			// through the volatile getters until the pair validates. This loop has no retry limit,
			// so it keeps spinning while validation fails.
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			// Start address of the first source float, derived from the validated block and
			// position; every later read is a raw UNSAFE address read relative to it.
			long srcPtr = getPos(block, position, 2);

			final double[] dstData = dstArrVec.getUnderlying();

			// endPtr bounds the whole walk and endPtrUnroll bounds the four-at-a-time loop. For
			// example, if endPtrUnroll is 32 bytes past the start and endPtr is 40, the first loop
			// fills dstData[0..7] in two passes and the tail fills slots 8 and 9.
			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			// i indexes the destination from 0 and moves in step with srcPtr, one slot per 4-byte
			// float.
			int i = 0;
			// Reads four floats per pass at byte offsets 0, 4, 8 and 12, then advances srcPtr by
			// 16 and i by 4 together so the two stay aligned.
			while (srcPtr < endPtrUnroll) {
				dstData[i] += UNSAFE.getFloat(srcPtr);
				dstData[i + 1] += UNSAFE.getFloat(srcPtr + 4L);
				dstData[i + 2] += UNSAFE.getFloat(srcPtr + 8L);
				dstData[i + 3] += UNSAFE.getFloat(srcPtr + 12L);

				srcPtr += 16L;
				i += 4;
			}
			// The tail loop covers what the unrolled loop left, one float at a time, until endPtr.
			while (srcPtr < endPtr) {
				dstData[i] += UNSAFE.getFloat(srcPtr);
				srcPtr += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as plus, but adds only the positive part of each source value through Math.max(0,
	 * x). For example, src [-2, 3] onto dst [1, 1] gives [1, 4]. A NaN source still reaches the
	 * destination, because Math.max returns NaN when either argument is NaN.
	 */
	@Override
	public void plusPositiveValues(IVector vector1, IVector vector2) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>) vector1;
			final ArrayDoubleVector dstArrVec = (ArrayDoubleVector) vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);
			final double[] dstData = dstArrVec.getUnderlying();

			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0;
			while (srcPtr < endPtrUnroll) {
				// The int 0 is promoted to float, so the comparison and its result stay in float
				// until the addition widens them to double.
				dstData[i] += Math.max(0, UNSAFE.getFloat(srcPtr));
				dstData[i + 1] += Math.max(0, UNSAFE.getFloat(srcPtr + 4L));
				dstData[i + 2] += Math.max(0, UNSAFE.getFloat(srcPtr + 8L));
				dstData[i + 3] += Math.max(0, UNSAFE.getFloat(srcPtr + 12L));

				srcPtr += 16L;
				i += 4;
			}
			while (srcPtr < endPtr) {
				dstData[i] += Math.max(0, UNSAFE.getFloat(srcPtr));
				srcPtr += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part through Math.min(0, x). For example, src [-2, 3] onto dst [1, 1]
	 * gives [-1, 1]. Positive source values add nothing, while NaN passes through.
	 */
	@Override
	public void plusNegativeValues(IVector vector1, IVector vector2) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>) vector1;
			final ArrayDoubleVector dstArrVec = (ArrayDoubleVector) vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);
			final double[] dstData = dstArrVec.getUnderlying();

			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0;
			while (srcPtr < endPtrUnroll) {
				dstData[i] += Math.min(0, UNSAFE.getFloat(srcPtr));
				dstData[i + 1] += Math.min(0, UNSAFE.getFloat(srcPtr + 4L));
				dstData[i + 2] += Math.min(0, UNSAFE.getFloat(srcPtr + 8L));
				dstData[i + 3] += Math.min(0, UNSAFE.getFloat(srcPtr + 12L));

				srcPtr += 16L;
				i += 4;
			}
			while (srcPtr < endPtr) {
				dstData[i] += Math.min(0, UNSAFE.getFloat(srcPtr));
				srcPtr += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each widened source float, so dst[i] -= src[i]. For example, src [1.5, -2] from
	 * dst [1, 1] gives [-0.5, 3].
	 */
	@Override
	public void minus(IVector vector1, IVector vector2) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>)vector1;
			final ArrayDoubleVector dstArrVec  = (ArrayDoubleVector)vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);

			final double[] dstData = dstArrVec.getUnderlying();

			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0;
			while (srcPtr < endPtrUnroll) {
				dstData[i] -= UNSAFE.getFloat(srcPtr);
				dstData[i + 1] -= UNSAFE.getFloat(srcPtr + 4L);
				dstData[i + 2] -= UNSAFE.getFloat(srcPtr + 8L);
				dstData[i + 3] -= UNSAFE.getFloat(srcPtr + 12L);

				srcPtr += 16L;
				i += 4;
			}
			while (srcPtr < endPtr) {
				dstData[i] -= UNSAFE.getFloat(srcPtr);
				srcPtr += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each source value. For example, src [-2, 3] from dst [1,
	 * 1] gives [1, -2].
	 */
	@Override
	public void minusPositiveValues(IVector vector1, IVector vector2) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>) vector1;
			final ArrayDoubleVector dstArrVec = (ArrayDoubleVector) vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);
			final double[] dstData = dstArrVec.getUnderlying();

			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0;
			while (srcPtr < endPtrUnroll) {
				dstData[i] -= Math.max(0, UNSAFE.getFloat(srcPtr));
				dstData[i + 1] -= Math.max(0, UNSAFE.getFloat(srcPtr + 4L));
				dstData[i + 2] -= Math.max(0, UNSAFE.getFloat(srcPtr + 8L));
				dstData[i + 3] -= Math.max(0, UNSAFE.getFloat(srcPtr + 12L));

				srcPtr += 16L;
				i += 4;
			}
			while (srcPtr < endPtr) {
				dstData[i] -= Math.max(0, UNSAFE.getFloat(srcPtr));
				srcPtr += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part, which raises the destination. For example, src [-2, 3]
	 * from dst [1, 1] gives [3, 1].
	 */
	@Override
	public void minusNegativeValues(IVector vector1, IVector vector2) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>) vector1;
			final ArrayDoubleVector dstArrVec = (ArrayDoubleVector) vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);
			final double[] dstData = dstArrVec.getUnderlying();

			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0;
			while (srcPtr < endPtrUnroll) {
				dstData[i] -= Math.min(0, UNSAFE.getFloat(srcPtr));
				dstData[i + 1] -= Math.min(0, UNSAFE.getFloat(srcPtr + 4L));
				dstData[i + 2] -= Math.min(0, UNSAFE.getFloat(srcPtr + 8L));
				dstData[i + 3] -= Math.min(0, UNSAFE.getFloat(srcPtr + 12L));

				srcPtr += 16L;
				i += 4;
			}
			while (srcPtr < endPtr) {
				dstData[i] -= Math.min(0, UNSAFE.getFloat(srcPtr));
				srcPtr += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites dst[0..srcSize-1] with the widened source floats. Every float value, including
	 * NaN and infinities, converts to double exactly. Slots past srcSize keep their old values.
	 */
	@Override
	public void copyFrom(IVector vector1, IVector vector2) {

		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>)vector1;
			final ArrayDoubleVector dstArrVec  = (ArrayDoubleVector)vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);

			final double[] dstData = dstArrVec.getUnderlying();

			long endPtr = getMaxPos(srcPtr, srcSize, 2);
			long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0;
			while (srcPtr < endPtrUnroll) {
				dstData[i] = UNSAFE.getFloat(srcPtr);
				dstData[i + 1] = UNSAFE.getFloat(srcPtr + 4L);
				dstData[i + 2] = UNSAFE.getFloat(srcPtr + 8L);
				dstData[i + 3] = UNSAFE.getFloat(srcPtr + 12L);

				srcPtr += 16L;
				i += 4;
			}
			while (srcPtr < endPtr) {
				dstData[i] = UNSAFE.getFloat(srcPtr);

				srcPtr += 4L;
				i++;
			}
		} finally {
			if(fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Answers false for every pair without reading either vector or taking the fence.
	 */
	@Override
	public boolean equals(IVector vector1, IVector vector2) {
		return false;
	}

	/**
	 * Of the four apply variants, only applyAsDouble is implemented for this pairing. The int,
	 * long and float forms throw UnsupportedOperationException naming the class.
	 */
	@Override
	public void applyAsInt(IVector vector1, IVector vector2, IntBinaryOperator applier) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector vector1, IVector vector2, LongBinaryOperator applier) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Replaces each dst[i] with applier(dst[i], src[i]): the destination value is the first
	 * operand and the widened source float the second. For example, with (a, b) -> a * b, dst [2,
	 * 4] and src [1.5, 0.5] give [3, 2].
	 */
	@Override
	public void applyAsDouble(IVector vector1, IVector vector2, DoubleBinaryOperator applier) {
		final Object fence = this.acquireFence();

		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>) vector1;
			final ArrayDoubleVector dstArrVec = (ArrayDoubleVector)vector2;

			// Check size
			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			final DirectFloatVectorBlock block = srcBlkVec.getBlock();
			final long position = srcBlkVec.getPosition();
			// Unlike the other operations, a failed first validation is not retried here. The work
			// goes to slowApplyAsDouble, which takes its own fence and retries through the
			// volatile getters. This method's fence stays held until its finally runs after the
			// return.
			if (!ABlockVector.validateBlock(block, position)) {
				this.slowApplyAsDouble(vector1, vector2, applier);
				return;
			}

			long srcPtr = getPos(block, position, 2);

			final double[] dstData = dstArrVec.getUnderlying();

			final long endPtr = getMaxPos(srcPtr, srcSize, 2);
			final long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0; // index
			while (srcPtr < endPtrUnroll) {
				applyOperation(i, applier, srcPtr, dstData);
				applyOperation(i + 1, applier, srcPtr + 4L, dstData);
				applyOperation(i + 2, applier, srcPtr + 8L, dstData);
				applyOperation(i + 3, applier, srcPtr + 12L, dstData);

				srcPtr += 16L;
				i += 4;
			}

			// The tail runs only when the two bounds differ. When they are equal, the unrolled
			// loop has already stopped at or past endPtr, so there is nothing left.
			if (endPtr != endPtrUnroll) {
				doRemains(i, applier, srcPtr, dstData, endPtr);
			}

		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector vector1, IVector vector2, FloatBinaryOperator applier) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fallback for applyAsDouble with the same element walk, but block and position are re-read
	 * through the volatile getters until they validate. It re-casts both vectors and repeats the
	 * size check itself, so it gives the same result when called directly.
	 */
	protected void slowApplyAsDouble(IVector vector1, IVector vector2, DoubleBinaryOperator applier) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> srcBlkVec = (IBlockVector<DirectFloatVectorBlock>)vector1;
			final ArrayDoubleVector dstArrVec  = (ArrayDoubleVector)vector2;

			final int srcSize = srcBlkVec.size();
			dstArrVec.checkIndex(0, srcSize);

			// Read block/position atomically
			DirectFloatVectorBlock block = srcBlkVec.getBlock();
			long position = srcBlkVec.getPosition();
			if (!ABlockVector.validateBlock(block, position)) {
				do {
					block = srcBlkVec.getBlockVolatile();
					position = srcBlkVec.getPositionVolatile();
				} while (!ABlockVector.validateBlock(block, position));
			}

			long srcPtr = getPos(block, position, 2);

			final double[] dstData = dstArrVec.getUnderlying();


			final long endPtr = getMaxPos(srcPtr, srcSize, 2);
			final long endPtrUnroll = getMaxUnroll(srcPtr, srcSize, 2, 16);

			int i = 0; // Index

			while(srcPtr < endPtrUnroll) {
				applyOperation(i, applier, srcPtr, dstData);
				applyOperation(i + 1, applier, srcPtr + 4L, dstData);
				applyOperation(i + 2, applier, srcPtr + 8L, dstData);
				applyOperation(i + 3, applier, srcPtr + 12L, dstData);

				srcPtr += 16L;
				i += 4;
			}

			if (endPtr != endPtrUnroll) {
				doRemains(i, applier, srcPtr, dstData, endPtr);
			}

		} finally {
			if(fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Reads one float at srcPtr, widens it and stores applier(dstData[index], value) back in the
	 * same slot. If applier throws, that slot and all later ones stay unchanged, while earlier
	 * slots keep their new values.
	 */
	protected static void applyOperation(int index,
			DoubleBinaryOperator applier,
			long srcPtr,
			final double[] dstData) {
		dstData[index] = applier.applyAsDouble(dstData[index], UNSAFE.getFloat(srcPtr));
	}

	/**
	 * Finishes the elements the unrolled loop did not cover, moving 4 bytes and one slot per step
	 * until srcPtr reaches endPtr. index and srcPtr are parameter copies, so the caller's own
	 * variables do not advance.
	 */
	protected static void doRemains(int index,
			DoubleBinaryOperator applier,
			long srcPtr,
			double[] dstData,
			long endPtr) {
		while (srcPtr < endPtr) {
			applyOperation(index, applier, srcPtr, dstData);

			srcPtr += 4L;
			index++;
		}
	}
}
