/*
 * Adds, subtracts, copies or combines the int elements of a block-based source vector into the
 * long array behind an ArrayLongVector destination, working on the arrays directly. Each operation
 * checks the destination against the source size first. It then reads the source's current block
 * and position and, if that pair does not validate, re-reads them through the volatile getters
 * until it does. The position is then turned into an offset inside the block. Element i of the
 * destination is paired with block element offset + i. Only the long-valued apply operation is
 * implemented; the other apply variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specialized binding between a block vector of {@link ArrayIntegerVector} and an {@link ArrayLongVector}.<br>
 * This binding:
 * <ul>
 * <li>is optimized (internal data of the source and the target will be accessed directly in the most efficient way)</li>
 * <li>re-reads the source block until it is valid in case the source vector mutates while computations are made,
 * or falls back to a slower path for {@link #applyAsLong}.</li>
 * </ul>
 * This implementation must be performance optimized and should not be modified without appropriate performance
 * validation.
 */
public class ArrayBlockIntegerToArrayLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, widened to long. For
	 * example, a source of [3, -2] applied to a destination of [10, 10] gives [13, 8]. A source or
	 * destination of another type fails at the casts with ClassCastException.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		// Runs before any block is read, so a destination that fails the check for srcLen elements
		// from index 0 is left unchanged.
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		// The first read uses the plain getters, which can return a block and position that do not
		// belong together if the source is changing. The loop then uses the volatile getters until
		// validateBlock accepts the pair. It has no retry limit, so it spins for as long as the
		// pair fails.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		// Turns the long position into the int offset of this vector's first element inside the
		// shared block.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// The addition is done in long arithmetic, so large int values are not first summed in
			// 32 bits.
			dstArray[i] += (long) srcBlock.readInt(srcBlockAddr + i);
		}
	}

	/**
	 * Adds only positive source values, replacing negatives with 0 through Math.max. A source of
	 * [5, -4] adds 5 to index 0 and leaves index 1 unchanged.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] += (long) Math.max(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Adds only negative source values, replacing positives with 0 through Math.min. A source of
	 * [5, -4] leaves index 0 unchanged and adds -4 to index 1.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] += (long) Math.min(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Subtracts each source element, widened to long, from the destination element at the same
	 * index.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= (long) srcBlock.readInt(srcBlockAddr + i);
		}
	}

	/**
	 * Subtracts only positive source values; negatives count as 0. A destination of [10, 10] with
	 * a source of [5, -4] becomes [5, 10].
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= (long) Math.max(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Subtracts only negative source values; positives count as 0. Subtracting -4 raises the
	 * destination value by 4, so [10, 10] with [5, -4] becomes [10, 14].
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= (long) Math.min(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the widened source values. Destination
	 * elements at srcLen and beyond keep their old contents.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] = srcBlock.readInt(srcBlockAddr + i);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	/**
	 * Only the long-valued apply is implemented for this pairing; this int variant, like the
	 * double and float ones, throws UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Makes a single plain read of the block and position and, if that pair validates, applies the
	 * operator element by element. It does not retry here and hands the whole call to
	 * slowApplyAsLong instead.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final ArrayIntegerVector srcBlock = src.getBlock();
		final long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// The slow path reads the size, check, block and position again from the start, so
			// none of the values read above are used afterwards.
			slowApplyAsLong(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same element loop as applyAsLong, but with the retry loop on volatile reads before it. It
	 * can also be called directly; its first read is still the plain getters.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();

		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	/**
	 * Writes operator(destination value, widened source value) back into the destination at index
	 * i. The destination is the left operand: with Math::max, a destination of 7 and a source of 9
	 * become 9, and with subtraction the result is destination minus source.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, ArrayIntegerVector srcBlock,
			int srcBlockAddr, long[] dstArray) {
		dstArray[i] = operator.applyAsLong(dstArray[i], srcBlock.readInt(srcBlockAddr + i));
	}
}
