/*
 * Performs element-wise arithmetic, copying, comparison and operator application between a
 * block-backed source vector of doubles and the double array behind an ArrayDoubleVector
 * destination. Every operation follows the same steps. It acquires a fence, casts both arguments,
 * checks the destination against the source length, and reads a coherent block/position pair. It
 * then turns that pair into an absolute address and walks it 8 bytes per element, first four
 * elements at a time and then one at a time, writing into the array at matching indices. The fence
 * is released in a finally block, so it is freed even when a cast, bounds check or operator
 * throws. Only double operations are implemented; the int, long and float variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Stateless apart from what AVectorBinding provides, so one instance can serve any number of
 * source/destination pairs.
 */
public class DirectDoubleToArrayDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element into the destination element at the same index, leaving destination
	 * elements at or past the source length untouched; for example, source [1, 2] and destination
	 * [10, 20, 30] give [11, 22, 30].
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// Taken before any read of the source and released in the finally block only when
		// non-null, so a null fence means there is nothing to release.
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			// Runs before any memory is read or written; the loops index dstArray from 0 to srcLen
			// - 1, so a shorter array would otherwise fail midway with part of the destination
			// already changed.
			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// The 3 passed here and to getMaxPos and getMaxUnroll matches the 8-byte stride of a
			// double that both loops step by.
			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			// maxPos bounds the whole walk and maxUnroll bounds the four-at-a-time part (passed
			// 32, the unrolled step size), so the tail loop handles whatever lies between them.
			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			// i stays equal to the number of doubles already consumed: it gains 4 for every 32
			// bytes and 1 for every 8, keeping dstArray[i] aligned with the double at srcPos.
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] += UNSAFE.getDouble(srcPos);
				dstArray[i + 1] += UNSAFE.getDouble(srcPos + 8);
				dstArray[i + 2] += UNSAFE.getDouble(srcPos + 16);
				dstArray[i + 3] += UNSAFE.getDouble(srcPos + 24);
			}
			// Tail loop; if the unrolled loop stopped after 64 bytes of a ten-element source (i =
			// 8), this reads offsets 64 and 72 into dstArray[8] and dstArray[9].
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] += UNSAFE.getDouble(srcPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only the positive part of each source value: source [-3, 5] onto [1, 1] gives [1, 6]; a
	 * NaN source value still propagates, since Math.max returns NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] += Math.max(0.0, UNSAFE.getDouble(srcPos));
				dstArray[i + 1] += Math.max(0.0, UNSAFE.getDouble(srcPos + 8));
				dstArray[i + 2] += Math.max(0.0, UNSAFE.getDouble(srcPos + 16));
				dstArray[i + 3] += Math.max(0.0, UNSAFE.getDouble(srcPos + 24));
			}
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] += Math.max(0.0, UNSAFE.getDouble(srcPos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source value: source [-3, 5] onto [1, 1] gives [-2, 1].
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] += Math.min(0.0, UNSAFE.getDouble(srcPos));
				dstArray[i + 1] += Math.min(0.0, UNSAFE.getDouble(srcPos + 8));
				dstArray[i + 2] += Math.min(0.0, UNSAFE.getDouble(srcPos + 16));
				dstArray[i + 3] += Math.min(0.0, UNSAFE.getDouble(srcPos + 24));
			}
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] += Math.min(0.0, UNSAFE.getDouble(srcPos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index; destination
	 * elements past the source length keep their values.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] -= UNSAFE.getDouble(srcPos);
				dstArray[i + 1] -= UNSAFE.getDouble(srcPos + 8);
				dstArray[i + 2] -= UNSAFE.getDouble(srcPos + 16);
				dstArray[i + 3] -= UNSAFE.getDouble(srcPos + 24);
			}
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] -= UNSAFE.getDouble(srcPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each source value: source [-3, 5] from [0, 0] gives [0,
	 * -5].
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] -= Math.max(0.0, UNSAFE.getDouble(srcPos));
				dstArray[i + 1] -= Math.max(0.0, UNSAFE.getDouble(srcPos + 8));
				dstArray[i + 2] -= Math.max(0.0, UNSAFE.getDouble(srcPos + 16));
				dstArray[i + 3] -= Math.max(0.0, UNSAFE.getDouble(srcPos + 24));
			}
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] -= Math.max(0.0, UNSAFE.getDouble(srcPos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting the clamped negative part raises the destination: source [-3, 5] from [0, 0]
	 * gives [3, 0].
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] -= Math.min(0.0, UNSAFE.getDouble(srcPos));
				dstArray[i + 1] -= Math.min(0.0, UNSAFE.getDouble(srcPos + 8));
				dstArray[i + 2] -= Math.min(0.0, UNSAFE.getDouble(srcPos + 16));
				dstArray[i + 3] -= Math.min(0.0, UNSAFE.getDouble(srcPos + 24));
			}
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] -= Math.min(0.0, UNSAFE.getDouble(srcPos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values and leaves any later
	 * elements as they were.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				dstArray[i] = UNSAFE.getDouble(srcPos);
				dstArray[i + 1] = UNSAFE.getDouble(srcPos + 8);
				dstArray[i + 2] = UNSAFE.getDouble(srcPos + 16);
				dstArray[i + 3] = UNSAFE.getDouble(srcPos + 24);
			}
			for (; srcPos < maxPos; srcPos += 8, ++i) {
				dstArray[i] = UNSAFE.getDouble(srcPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares sizes first, so vectors of different lengths return false before either cast is
	 * attempted; the fence is still released by the finally block.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			if (source.size() != destination.size())
				return false;

			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			// The shift is done on a long, so a large element count cannot overflow int before it
			// becomes a byte length; for 10 elements the end is 80 bytes past the start.
			final long maxUnroll = srcPos + ((long) srcLen << 3);
			final double[] dstArray = dst.getUnderlying();
			// Single unrolled-free pass that stops at the first mismatch, so the remaining
			// elements are never read.
			for (int i = 0; srcPos < maxUnroll; srcPos += 8, ++i) {
				// Comparing bit patterns makes NaN equal to NaN and tells 0.0 apart from -0.0,
				// unlike the == operator.
				if (Double.doubleToLongBits(UNSAFE.getDouble(srcPos)) != Double.doubleToLongBits(dstArray[i])) {
					return false;
				}
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only double operators are supported between these two vector types.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same as applyAsInt: long operators are not supported.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Stores operator(destination, source) back into each destination element, with the
	 * destination value as the left operand; for example, a subtraction operator with destination
	 * 10 and source 3 stores 7.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// slowApplyAsDouble acquires a second fence of its own while this method's fence
				// is still held, and releases it before returning here.
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				applyOperation(i, operator, srcPos, dstArray);
				applyOperation(i + 1, operator, srcPos + 8, dstArray);
				applyOperation(i + 2, operator, srcPos + 16, dstArray);
				applyOperation(i + 3, operator, srcPos + 24, dstArray);
			}
			// Skips the call entirely when the unrolled loop already reached the end, for example
			// when the length is a multiple of four.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Float operators are not supported; only applyAsDouble carries out an operator between these
	 * types.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same loop as applyAsDouble, but it waits for a coherent block/position pair by spinning on
	 * the volatile getters instead of giving up, so it can be called directly as well as used as
	 * the fallback.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			// Get position of the underlying array
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Ensures that the pair (block,offset) are coherent.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Validate block (wait for them to be coherent)
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}
				while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final double[] dstArray = dst.getUnderlying();

			final long maxPos = getMaxPos(srcPos, srcLen, 3);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
				applyOperation(i, operator, srcPos, dstArray);
				applyOperation(i + 1, operator, srcPos + 8, dstArray);
				applyOperation(i + 2, operator, srcPos + 16, dstArray);
				applyOperation(i + 3, operator, srcPos + 24, dstArray);
			}
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the raw double at the absolute address srcPos and writes the result into dstArray[i];
	 * the caller must keep srcPos and i pointing at the same element.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, long srcPos, double[] dstArray) {
		dstArray[i] = operator.applyAsDouble(dstArray[i], UNSAFE.getDouble(srcPos));
	}

	/**
	 * Finishes the elements after the unrolled part by stepping 8 bytes and one index at a time
	 * until srcPos reaches maxPos; it does nothing when srcPos already equals maxPos.
	 */
	protected static void doRemains(int i, DoubleBinaryOperator operator, long srcPos, double[] dstArray, final long maxPos) {
		for (; srcPos < maxPos; srcPos += 8, ++i) {
			applyOperation(i, operator, srcPos, dstArray);
		}
	}
}
