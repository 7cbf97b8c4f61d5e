/*
 * Performs element-wise int arithmetic, copying, comparison and custom-operator updates from an
 * array-backed int vector into off-heap int memory, which is reached through raw UNSAFE addresses.
 * Each method casts its arguments, checks the destination range against the source length, then
 * reads the destination's block and position, spinning on volatile re-reads until validateBlock
 * accepts the pair. That pair becomes a start address, and the source array is walked in step with
 * it: four ints per 16-byte step, then one at a time for the rest. Results are written in place
 * into the destination, and the source array is only read.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of the bindings to apply operations between an {@link ArrayIntegerVector} and a {@link DirectIntegerVectorBlock}
 *
 */
public class ArrayIntegerToDirectIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each source int to the matching destination int in place. Sums wrap on overflow as Java
	 * int arithmetic does, so Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
	 */
	@Override
	public void plus(IVector source, IVector destination) {

		// These casts throw ClassCastException when the arguments are of other concrete types.
		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		int srcLen = src.size();

		// Runs before any memory access, because the loops below write srcLen ints from the
		// destination start with no further bounds checks.
		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// When validateBlock rejects the plainly read block and position, both are re-read with
		// volatile reads until a pair is accepted, so the address below comes from one accepted
		// pair. The spin has no timeout or retry limit.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		// Only indices 0 to srcLen - 1 are read; the loops are bounded by the destination address
		// range, not by the array's length.
		final int[] srcArray = src.getUnderlying();

		// Absolute address of the first destination int. The shift 2 matches 4-byte ints, as in
		// the explicit srcLen << 2 in equals.
		long dstPos = getPos(dstBlock, dstPostion, 2);

		// maxPos is the address the one-by-one tail stops at, and maxUnroll bounds the loop that
		// takes 16 bytes, four ints, per step. With 10 source ints the range spans 40 bytes; if
		// maxUnroll lands 32 bytes in, the unrolled loop runs twice and the tail handles indices 8
		// and 9.
		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		// i advances one source index per 4 bytes of dstPos, so source index i always pairs with
		// the int at start + 4 * i.
		while (dstPos < maxUnroll) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + srcArray[i]);
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) + srcArray[i + 1]);
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) + srcArray[i + 2]);
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) + srcArray[i + 3]);

			dstPos += 16L;
			i += 4;
		}

		// Tail loop for the ints left after the last full group of four; it does nothing when the
		// unrolled loop already reached maxPos.
		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + srcArray[i]);

			dstPos += 4L;
			i ++;
		}

	}


	/**
	 * Adds only the positive part of each source value.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {

			// Negative source values are clamped to 0, so src {5, -3} added onto dst {1, 1} gives
			// {6, 1}.
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.max(0, srcArray[i]));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) + Math.max(0, srcArray[i + 1]));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) + Math.max(0, srcArray[i + 2]));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) + Math.max(0, srcArray[i + 3]));

			dstPos += 16L;
			i += 4;
		}

		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.max(0, srcArray[i]));

			dstPos += 4L;
			i ++;
		}

	}


	/**
	 * Adds only the negative part of each source value.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {

			// Math.min(0, x) keeps only non-positive values, so src {5, -3} added onto dst {1, 1}
			// gives {1, -2}.
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.min(0, srcArray[i]));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) + Math.min(0, srcArray[i + 1]));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) + Math.min(0, srcArray[i + 2]));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) + Math.min(0, srcArray[i + 3]));

			dstPos += 16L;
			i += 4;
		}

		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) + Math.min(0, srcArray[i]));

			dstPos += 4L;
			i ++;
		}
	}

	/**
	 * Subtracts each source int from the matching destination int in place; the destination is the
	 * left operand.
	 */
	@Override
	public void minus(IVector source, IVector destination) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {

			// A dst of 10 and src of 3 stores 7. Differences wrap on overflow like any Java int
			// subtraction.
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - srcArray[i]);
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) - srcArray[i + 1]);
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) - srcArray[i + 2]);
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) - srcArray[i + 3]);

			dstPos += 16L;
			i += 4;
		}

		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - srcArray[i]);

			dstPos += 4L;
			i ++;
		}
	}

	/**
	 * Subtracts only the positive part of each source value.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {

			// src {5, -3} subtracted from dst {10, 10} gives {5, 10}, because the -3 is clamped to
			// 0.
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.max(0, srcArray[i]));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) - Math.max(0, srcArray[i + 1]));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) - Math.max(0, srcArray[i + 2]));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) - Math.max(0, srcArray[i + 3]));

			dstPos += 16L;
			i += 4;
		}

		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.max(0, srcArray[i]));

			dstPos += 4L;
			i ++;
		}
	}

	/**
	 * Subtracts only the negative part of each source value, which raises the destination.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		long maxPos = getMaxPos(dstPos, srcLen, 2);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {

			// Subtracting a non-positive value adds its magnitude, so src {5, -3} with dst {10,
			// 10} gives {10, 13}.
			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.min(0, srcArray[i]));
			UNSAFE.putInt(dstPos + 4L, UNSAFE.getInt(dstPos + 4L) - Math.min(0, srcArray[i + 1]));
			UNSAFE.putInt(dstPos + 8L, UNSAFE.getInt(dstPos + 8L) - Math.min(0, srcArray[i + 2]));
			UNSAFE.putInt(dstPos + 12L, UNSAFE.getInt(dstPos + 12L) - Math.min(0, srcArray[i + 3]));

			dstPos += 16L;
			i += 4;
		}

		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos) - Math.min(0, srcArray[i]));

			dstPos += 4L;
			i ++;
		}
	}

	/**
	 * Overwrites the first srcLen destination ints with the source values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {

			// Plain stores that never read the old destination value.
			UNSAFE.putInt(dstPos, srcArray[i]);
			UNSAFE.putInt(dstPos + 4L, srcArray[i + 1]);
			UNSAFE.putInt(dstPos + 8L, srcArray[i + 2]);
			UNSAFE.putInt(dstPos + 12L, srcArray[i + 3]);

			dstPos += 16L;
			i += 4;
		}

		while (dstPos < maxPos) {

			UNSAFE.putInt(dstPos, srcArray[i]);

			dstPos += 4L;
			i ++;
		}

	}

	/**
	 * Compares element by element. It does not unroll and does not write memory.
	 */
	@Override
	public boolean equals(final IVector source, final IVector destination) {

		// Unequal sizes return false before the casts, so vectors of other types with different
		// sizes return false instead of throwing.
		if (source.size() != destination.size()) return false;

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		final int srcLen = src.size();

		// Runs only after sizes matched, so it checks a range equal to the destination's own size.
		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion))
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));

		final int[] srcArray = src.getUnderlying();

		final long dstPos = getPos(dstBlock, dstPostion, 2);

		// The end address is computed inline: srcLen << 2 bytes past the start. The long cast
		// binds before the shift, so large lengths do not overflow int.
		final long maxUnroll = dstPos + ((long) srcLen << 2);

		int i = 0;
		for(long p = dstPos; p < maxUnroll; p += 4L) {
		    // Returns at the first mismatch. Empty vectors skip the loop and compare as equal.
		    if(srcArray[i++] != UNSAFE.getInt(p)) return false;
		}

		return true;
	}

	/**
	 * Applies the operator to each pair and stores the result in the destination. Unlike the other
	 * methods, a rejected block and position pair is not spun on here: the whole call is handed to
	 * slowApplyAsInt, so this path keeps both values final.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {

		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		final DirectIntegerVectorBlock dstBlock = dst.getBlock();
		final long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsInt(source, destination, operator);
			return;
		}

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {
			// The operator receives (destination value, source value), so order matters for
			// operators that do not commute. For example, (a, b) -> a - b gives the same result as
			// minus.
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + 4L);
			applyOperation(i + 2, operator, srcArray, dstPos + 8L);
			applyOperation(i + 3, operator, srcArray, dstPos + 12L);

			dstPos += 16L;
			i += 4;
		}

		// doRemains runs only when a tail exists. If maxPos equals maxUnroll, the unrolled loop
		// already covered every int.
		if(maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}

	}

	/**
	 * Only int operators are accepted. The long, double and float variants throw
	 * UnsupportedOperationException before any cast or memory access.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Does the same walk as applyAsInt, including its own checkIndex call, but waits by spinning
	 * on volatile re-reads until validateBlock accepts a block and position.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		final ArrayIntegerVector src = (ArrayIntegerVector) source;
		final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>) destination;

		final int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		DirectIntegerVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()));
		}

		final int[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 2);

		final long maxPos = getMaxPos(dstPos, srcLen, 2);
		final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

		int i = 0;
		while (dstPos < maxUnroll) {
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + 4L);
			applyOperation(i + 2, operator, srcArray, dstPos + 8L);
			applyOperation(i + 3, operator, srcArray, dstPos + 12L);

			dstPos += 16L;
			i += 4;
		}

		if(maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	/**
	 * Performs a read, then an operator call, then a write-back of one destination int. The read
	 * and the write are separate UNSAFE calls.
	 */
	protected static void applyOperation(final int i, final IntBinaryOperator operator, int[] srcArray, final long dstPos) {
		UNSAFE.putInt(dstPos, operator.applyAsInt(UNSAFE.getInt(dstPos), srcArray[i]));
	}

	/**
	 * Handles the remaining ints one per 4 bytes from dstPos up to maxPos. i and dstPos are local
	 * copies, so the caller's values are not advanced.
	 */
	protected static void doRemains(int i, IntBinaryOperator operator, int[] srcArray, long dstPos, final long maxPos) {
		while (dstPos < maxPos) {
			applyOperation(i, operator, srcArray, dstPos);
			dstPos += 4L;
			i++;
		}
	}

}
