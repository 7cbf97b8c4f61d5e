/*
 * Combines a float array vector into a block-backed float vector element by element, along the
 * same path as the double binding. Each call casts its arguments and checks the destination range
 * against the source length. It then gets a block and position pair that passes
 * ABlockVector.validateBlock and maps source index i to the base offset plus i. No widening
 * happens, so each sum is rounded in float arithmetic. Equality compares element bits, and only
 * float operators are accepted.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToArrayBlockFloatVectorBinding extends AVectorBinding {
	
	/**
	 * Adds each source float into its slot with float addition. An empty source changes nothing
	 * but still pays for the range check and validation.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		// The range check runs before the block is fetched, so no slot is read or written ahead of
		// it.
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// A first plain read is kept when it validates. Otherwise both values are re-read through
		// the volatile getters, assigned inside the condition, until a pair validates. There is no
		// bound on how long this spins.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		// Converts the long position to an int offset inside the block. With offset 8, source
		// index 2 lands on slot 10.
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, srcArray[i]);
		}
	}
	
	/**
	 * Math.max(0f, x) keeps only positive parts: {3, -2} adds 3 and 0. A NaN source still adds
	 * NaN.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, Math.max(0f, srcArray[i]));
		}
	}
	
	/**
	 * Math.min(0f, x) keeps only negative parts: {3, -2} adds 0 and -2.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, Math.min(0f, srcArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated float, which gives the same float result as a direct
	 * subtraction.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, - srcArray[i]);
		}
	}
	
	/**
	 * For {3, -2} the added terms are -3 and -0.0. Adding -0.0 leaves a slot unchanged.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, - Math.max(0f, srcArray[i]));
		}
	}
	
	/**
	 * Negative parts are subtracted by adding their magnitude: for {3, -2} a slot holding 1 at
	 * index 1 becomes 3.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addFloat(dstBlockAddr + i, - Math.min(0f, srcArray[i]));
		}
	}
	
	/**
	 * Writes each source float over its slot. Slots past the source length keep their values.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.writeFloat(dstBlockAddr + i, srcArray[i]);
		}
	}

	/**
	 * Sizes are compared first, so vectors of different lengths return false without any cast,
	 * range check or block access.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		if (source.size() != destination.size()) {
			return false;
		}
		// The casts come after the size check, so a size mismatch alone never causes a
		// ClassCastException here.
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// floatToIntBits maps every NaN to one bit pattern, so NaN matches NaN. Because it
			// compares bits, 0.0 and -0.0 differ: source 0.0 against slot -0.0 returns false.
			if (Float.floatToIntBits(srcArray[i]) != Float.floatToIntBits(dstBlock.readFloat(dstBlockAddr + i))) {
				return false;
			}
		}
		// Reached only when every slot matched. Two empty vectors are equal.
		return true;
	}

	/**
	 * Only float operators are supported. The int, long and double variants throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}
	
	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// If the first plain read fails validation, the whole call goes to slowApplyAsFloat, which
		// casts, range-checks and fetches again before spinning. The return stops this loop from
		// touching the unvalidated block.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsFloat(source, destination, operator);
			return;
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * This method is called when the binding failed obtaining a non-relocating block
	 */
	protected void slowApplyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		// The cast and range check are repeated here, because this path restarts from the raw
		// arguments instead of reusing the caller's state.
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayFloatVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// Here the code spins on the volatile getters until validation passes, the step the
			// fast path avoids.
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	protected static void applyOperation(final int i, final FloatBinaryOperator operator, final float[] srcArray, final ArrayFloatVector dstBlock, final int dstBlockAddr) {
		// The current slot is the first operand and the source float the second, and the result
		// replaces the slot. With a multiplying operator, slot 4 and source 0.5 leave 2.
		dstBlock.writeFloat(dstBlockAddr + i, operator.applyAsFloat(dstBlock.readFloat(dstBlockAddr + i), srcArray[i]));
	}

}
