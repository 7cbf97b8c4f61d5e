/*
 * Combines the elements of a block-backed long vector into the long array behind an
 * ArrayLongVector, one index at a time. The supported operations are add, subtract, add or
 * subtract only positive or only negative values, copy, equality and a caller-supplied long
 * operator. Every method follows the same path: take a fence, cast both operands, range-check the
 * destination for the source length, and obtain a block and position pair that validateBlock
 * accepts. It then converts the position into an offset inside the block and walks the destination
 * array from index 0. The int, double and float operator variants throw
 * UnsupportedOperationException instead.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Long binding between a buffer long vector and a {@link ArrayLongVector}.
 */
public class BufferLongToArrayLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is held for the whole operation, and the finally block releases it only when
		// it is non-null, even if a cast or range check throws.
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			// The casts fix the accepted types: any other source or destination type fails here
			// with ClassCastException before anything is written.
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			// The check uses start 0 and the source length because the loop below writes
			// destination indexes 0 to srcLen-1. Destination elements past srcLen are never
			// touched.
			dst.checkIndex(0, srcLen);

			// The first read of block and position uses the plain getters. Only when that pair
			// fails validation does the code switch to the volatile getters.
			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				// This loop re-reads block and position together until validateBlock accepts the
				// pair. It has no retry limit and no pause, so it spins until a valid pair is
				// seen.
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			// The long position is reduced to an int offset inside the block, and element i of the
			// source is read at that offset plus i.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// This is plain long addition, so a sum past Long.MAX_VALUE wraps to a negative
				// value as Java arithmetic defines.
				dstArray[i] += srcBlock.readLong(srcBlockAddr + i);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// Negative source values are clamped to 0 and add nothing. For example, source [3,
				// -2] added to destination [10, 10] gives [13, 10].
				dstArray[i] += Math.max(0, srcBlock.readLong(srcBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// Positive source values are clamped to 0, so only negatives are added. For
				// example, source [3, -2] added to destination [10, 10] gives [10, 8].
				dstArray[i] += Math.min(0, srcBlock.readLong(srcBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// Each source element is subtracted in place, wrapping on overflow like the
				// addition above.
				dstArray[i] -= srcBlock.readLong(srcBlockAddr + i);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// Only positive source values are subtracted. For example, source [3, -2] and
				// destination [10, 10] give [7, 10].
				dstArray[i] -= Math.max(0, srcBlock.readLong(srcBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// Subtracting the clamped negative value raises the destination. For example,
				// source [3, -2] and destination [10, 10] give [10, 12].
				dstArray[i] -= Math.min(0, srcBlock.readLong(srcBlockAddr + i));
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// Each written element is overwritten, not combined, so the result does not depend
				// on the old destination values in that range.
				dstArray[i] = srcBlock.readLong(srcBlockAddr + i);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Vectors of different sizes are unequal, and this test runs before the casts. A size
			// mismatch therefore returns false even for operand types the casts would reject.
			if (source.size() != destination.size()) {
				return false;
			}

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				// The scan stops at the first differing element. Two empty vectors skip the loop
				// and compare equal.
				if (srcBlock.readLong(srcBlockAddr + i) != dstArray[i]) {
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

	@Override
	public void applyAsInt(final IVector source,
			final IVector destination,
			final IntBinaryOperator operator) {
		// Int operators are not supported by this long-to-long binding.
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector source,
			final IVector destination,
			final LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			// Unlike the other methods, this one does not spin here. It hands the whole operation
			// to slowApplyAsLong, which re-reads everything and waits for a valid pair.
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				// slowApplyAsLong acquires its own fence while this method's fence is still held.
				// After the return, the finally block below still releases the outer fence.
				slowApplyAsLong(source, destination, operator);
				return;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(final IVector source,
			final IVector destination,
			final DoubleBinaryOperator operator) {
		// Double operators are not supported by this binding.
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector source,
			final IVector destination,
			final FloatBinaryOperator operator) {
		// Float operators are not supported by this binding.
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Performs the same work as applyAsLong's fast path, but starts from freshly read source state
	 * and spins on volatile reads until the block and position validate.
	 */
	protected void slowApplyAsLong(final IVector source,
			final IVector destination,
			final LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPosition = src.getPositionVolatile()))
					;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPosition);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; ++i) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator with the current destination value as the left operand and the source
	 * element as the right operand, and stores the result back. For example, with (a, b) -> a - b,
	 * destination 10 and source 3 give 7.
	 */
	protected static void applyOperation(int i,
			LongBinaryOperator operator,
			BufferLongVectorBlock srcBlock,
			int srcBlockAddr,
			long[] dstArray) {
		dstArray[i] = operator.applyAsLong(dstArray[i], srcBlock.readLong(srcBlockAddr + i));
	}

}
