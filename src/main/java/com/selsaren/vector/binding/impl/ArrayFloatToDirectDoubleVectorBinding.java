/*
 * Adds, subtracts, copies or combines a float array vector into a double vector held in raw
 * memory, index by index, with each float widened to double. Each operation casts its arguments
 * and checks the destination range for the source length. It then reads the destination block and
 * position until ABlockVector.validateBlock accepts the pair, and turns them into a raw address
 * with getPos. A four-element unrolled loop stepping 32 bytes runs up to maxUnroll, and a
 * one-element loop finishes up to maxPos. The operator path shares applyOperation and doRemains
 * with slowApplyAsDouble, which it hands off to when the first block read fails validation.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimized Array vector (float) -> Direct vector (double) bindings.
 */
public class ArrayFloatToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float to the destination double at the same index, in place, and leaves
	 * destination entries past srcLen unchanged. The source must be an ArrayFloatVector and the
	 * destination a block vector over DirectDoubleVectorBlock, or the casts throw
	 * ClassCastException.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		// The range check runs before any raw access, because the UNSAFE reads and writes below do
		// no bounds checks of their own.
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// The plain reads are tried first. Only when that pair fails validation does the loop keep
		// re-reading the volatile block and position together until a pair passes. Both are
		// assigned inside the condition, so the pair used below is the one that passed. The wait
		// has no pause and no limit.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		// The 32 matches the unrolled loop's step of four 8-byte doubles.
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		// Each pass handles four elements: i advances by 4 while dstPos advances by 32 bytes. For
		// example, with 10 elements and maxUnroll covering the first 8, this loop runs for i = 0
		// and 4, and the tail loop handles i = 8 and 9.
		while (dstPos < maxUnroll) {

			// The float operand is widened to double before the add, which is exact, so the sum is
			// computed in double precision.
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcArray[i]);
			UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L) + srcArray[i + 1]);
			UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L) + srcArray[i + 2]);
			UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L) + srcArray[i + 3]);

			dstPos += 32L;
			i += 4;

		}
		// Handles the elements left after the last full group of four, one 8-byte double at a
		// time. i stays in step with dstPos, so srcArray[i] always pairs with the double at
		// dstPos.
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + value);

			dstPos += Double.BYTES;
			i++;

		}
	}

	/**
	 * Math.max(0.0F, x) turns negative source values into zero, so only positive values change the
	 * destination. For example, {2.5, -1} added onto {1, 1} gives {3.5, 1}. A NaN source value
	 * passes through Math.max and makes that destination entry NaN.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		while (dstPos < maxUnroll) {

			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, srcArray[i]));
			UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L) + Math.max(0.0F, srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L) + Math.max(0.0F, srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L) + Math.max(0.0F, srcArray[i + 3]));

			dstPos += 32L;
			i += 4;

		}
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, value));

			dstPos += Double.BYTES;
			i++;

		}
	}

	/**
	 * Math.min(0.0F, x) turns positive source values into zero, so only negative values lower the
	 * destination. For example, {2.5, -1} added onto {1, 1} gives {1, 0}.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		while (dstPos < maxUnroll) {

			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, srcArray[i]));
			UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L) + Math.min(0.0F, srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L) + Math.min(0.0F, srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L) + Math.min(0.0F, srcArray[i + 3]));

			dstPos += 32L;
			i += 4;

		}
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, value));

			dstPos += Double.BYTES;
			i++;

		}
	}

	/**
	 * Subtracts each source float from the destination double in place, using the same address
	 * walk as plus.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		while (dstPos < maxUnroll) {

			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcArray[i]);
			UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L) - srcArray[i + 1]);
			UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L) - srcArray[i + 2]);
			UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L) - srcArray[i + 3]);

			dstPos += 32L;
			i += 4;

		}
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - value);

			dstPos += Double.BYTES;
			i++;

		}
	}

	/**
	 * Only positive source values are subtracted and negatives count as zero. For example, {2.5,
	 * -1} taken from {1, 1} gives {-1.5, 1}.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		while (dstPos < maxUnroll) {

			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, srcArray[i]));
			UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L) - Math.max(0.0F, srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L) - Math.max(0.0F, srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L) - Math.max(0.0F, srcArray[i + 3]));

			dstPos += 32L;
			i += 4;

		}
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, value));

			dstPos += Double.BYTES;
			i++;

		}
	}

	/**
	 * Subtracting min(0, x) raises the destination by the size of each negative value and ignores
	 * positives. For example, {2.5, -1} taken from {1, 1} gives {1, 2}.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		while (dstPos < maxUnroll) {

			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, srcArray[i]));
			UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L) - Math.min(0.0F, srcArray[i + 1]));
			UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L) - Math.min(0.0F, srcArray[i + 2]));
			UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L) - Math.min(0.0F, srcArray[i + 3]));

			dstPos += 32L;
			i += 4;

		}
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, value));

			dstPos += Double.BYTES;
			i++;

		}
	}

	/**
	 * Overwrites the first srcLen destination doubles without reading them. The exact
	 * float-to-double widening keeps the float's own value, so 0.1F is stored as
	 * 0.10000000149011612, not as 0.1.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		float value;
		int i = 0;

		while (dstPos < maxUnroll) {

			UNSAFE.putDouble(dstPos, srcArray[i]);
			UNSAFE.putDouble(dstPos + 8L, srcArray[i + 1]);
			UNSAFE.putDouble(dstPos + 16L, srcArray[i + 2]);
			UNSAFE.putDouble(dstPos + 24L, srcArray[i + 3]);

			dstPos += 32L;
			i += 4;

		}
		while (dstPos < maxPos) {

			value = srcArray[i];
			UNSAFE.putDouble(dstPos, value);

			dstPos += Double.BYTES;
			i++;

		}

	}

	@Override
	public boolean equals(final IVector source, final IVector destination) {
		return false;
	}

	/**
	 * Only the double operator form is implemented here. The int, long and float forms throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {

		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());

	}

	@Override
	public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {

		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());

	}

	/**
	 * For each index, stores operator.applyAsDouble(destination value, source float widened to
	 * double). Unlike the other operations, a failed first validation does not spin here but
	 * passes the whole call to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// The return keeps the unrolled loop below from running with a block and position pair
			// that failed validation. slowApplyAsDouble repeats the casts and range check before
			// waiting for a valid pair.
			slowApplyAsDouble(source,  destination,  operator);
			return;
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;

		while (dstPos < maxUnroll) {

			// The four calls use addresses 0, 8, 16 and 24 bytes past dstPos, which line up with
			// source indices i to i + 3.
			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + 8L);
			applyOperation(i + 2, operator, srcArray, dstPos + 16L);
			applyOperation(i + 3, operator, srcArray, dstPos + 24L);

			dstPos += 32L;
			i += 4;

		}
		// When maxPos equals maxUnroll there is no tail, so doRemains is skipped. Its own loop
		// would also do nothing then, because dstPos has already reached maxUnroll.
		if(maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination,   FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies the operator once a consistent destination block and position have been read.
	 */
	protected void slowApplyAsDouble(final IVector source, final IVector destination,
			final DoubleBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		DirectDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// This is the same wait as in the other operations: re-read the volatile block and
		// position together until ABlockVector.validateBlock accepts them.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile())) {

			}
		}
		final float[] srcArray = src.getUnderlying();

		long dstPos = getPos(dstBlock, dstPostion, 3);
		long maxPos = getMaxPos(dstPos, srcLen, 3);
		long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

		int i = 0;

		// This is the same unrolled walk as applyAsDouble, so both paths give identical results
		// once a valid block is in hand.
		while (dstPos < maxUnroll) {

			applyOperation(i, operator, srcArray, dstPos);
			applyOperation(i + 1, operator, srcArray, dstPos + 8L);
			applyOperation(i + 2, operator, srcArray, dstPos + 16L);
			applyOperation(i + 3, operator, srcArray, dstPos + 24L);

			dstPos += 32L;
			i += 4;

		}
		if(maxPos != maxUnroll) {
			doRemains(i, operator, srcArray, dstPos, maxPos);
		}
		
	}


	/**
	 * Does a read-modify-write of one double at the absolute address dstPos. The destination value
	 * is the operator's left argument and the source element the right, so an operator like (a, b)
	 * -> a - b computes destination minus source.
	 */
	protected static void applyOperation(int i, final DoubleBinaryOperator operator, final float[] srcArray,
			long dstPos) {
		UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos), srcArray[i]));
	}


	/**
	 * Walks from dstPos to maxPos in 8-byte steps, with i moving up one per element. i and dstPos
	 * are local copies, so the caller's values are left unchanged.
	 */
	protected static void doRemains(int i, final DoubleBinaryOperator operator, final float[] srcArray, long dstPos,
			long maxPos) {
		while (dstPos < maxPos) {

			applyOperation(i, operator, srcArray, dstPos);

			dstPos += Double.BYTES;
			i++;

		}
	}

}
