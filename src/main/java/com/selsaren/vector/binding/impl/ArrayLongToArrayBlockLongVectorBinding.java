/*
 * Applies element-wise arithmetic, copying, equality and long-operator updates from a long-array
 * vector into a block vector, whose data lives in an ArrayLongVector block at some position. Each
 * method casts both arguments and checks the destination index range against the source length. It
 * then gets a block and position pair that ABlockVector.validateBlock accepts, turns the position
 * into an in-block offset, and loops over the source elements, reading or writing the block at
 * offset plus index. Of the operator methods, only applyAsLong does any work; the int, double and
 * float variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} for arrays of long to {@link IBlockVector} of arrays of long.
 *
 */
@SuppressWarnings("unchecked")
public class ArrayLongToArrayBlockLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the block slot at the same index. The source length drives the
	 * loop, so destination elements past that length are not touched.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		// The range from 0 to the source length is checked on the destination before the block is
		// read or written.
		dst.checkIndex(0, len);

		// Block and position are first read through the plain getters. Only when validateBlock
		// rejects that pair does the loop switch to the volatile getters, re-reading both together
		// until a pair passes. The block and offset used below are therefore always a pair that
		// validateBlock accepted.
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		// getBlockPosition turns the long position into the int offset of element 0 inside the
		// block, so source element i goes to that offset plus i.
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.addLong(dstBlockAddr + i, srcArray[i]);
		}
	}

	/**
	 * Adds only the positive part of each source value. Math.max(0, x) clamps negatives to zero,
	 * so source values 3 and -2 add 3 and 0.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcArray[i]));
		}
	}

	/**
	 * Math.min(0, x) keeps only negative values, so source values 3 and -2 add 0 and -2 to their
	 * slots.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcArray[i]));
		}
	}

	/**
	 * Subtraction goes through addLong with the negated source value. For Long.MIN_VALUE the
	 * negation wraps to itself, and with two's-complement wrapping, adding it gives the same bits
	 * as subtracting it.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.addLong(dstBlockAddr + i, -srcArray[i]);
		}
	}

	/**
	 * Subtracts positive parts only: source 5 adds -5 to its slot, while source -5 adds -0, which
	 * leaves the slot unchanged.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcArray[i]));
		}
	}

	/**
	 * Subtracting the negative part raises the slot: source -4 gives Math.min(0, -4) = -4, which
	 * is negated to 4 and added. Positive sources add 0.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcArray[i]));
		}
	}

	/**
	 * Overwrites with writeLong instead of accumulating, at the same offsets the arithmetic
	 * methods update.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			dstBlock.writeLong(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public boolean equals(final IVector source, final IVector destination) {
		// Sizes are compared before any cast, so a size mismatch returns false whatever the vector
		// types are. Two empty vectors skip the loop and return true.
		if (source.size() != destination.size()) {
			return false;
		}

		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			// Returns at the first slot whose block value differs from the source element at the
			// same index.
			if (srcArray[i] != dstBlock.readLong(dstBlockAddr + i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This binding handles only long operators. The int, double and float variants throw at once,
	 * with the class name in the message.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		final int len = src.size();
		dst.checkIndex(0, len);

		ArrayLongVector dstBlock = dst.getBlock();
		final long dstPostion = dst.getPosition();
		// Here the fast path does not loop on volatile reads. If the plainly read pair fails
		// validation, the whole call goes to slowApplyAsLong, which repeats the casts and index
		// check before its own retry loop.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsLong(source, destination, operator);
			return;
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slow path that re-reads the block and its position with volatile reads until they are consistent.
	 */
	protected void slowApplyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

		final int len = src.size();
		dst.checkIndex(0, len);

		// Starts again from the plain getters before turning to the volatile ones, so a pair that
		// has become valid since the caller's check is used without a volatile read.
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final long[] srcArray = (long[]) src.getUnderlying();

		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < len; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Reads the current block value and passes it as the operator's left argument, with the source
	 * value as the right one, then writes the result back to the same offset. With (a, b) -> a -
	 * b, block value 10 and source 3, the slot becomes 7.
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator operator, final long[] srcArray,
			final ArrayLongVector dstBlock, final int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcArray[i]));
	}

}
