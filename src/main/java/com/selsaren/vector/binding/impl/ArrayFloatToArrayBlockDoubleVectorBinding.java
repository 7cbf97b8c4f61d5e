/*
 * Combines a float array vector into a block-backed double vector element by element. Source float
 * i is added to, subtracted from, copied into or combined by an operator with destination slot i.
 * Every operation casts its arguments and checks the destination indices against the source
 * length. It then gets a block and position pair that passes ABlockVector.validateBlock,
 * re-reading both through the volatile getters until it does. The position becomes a base offset,
 * and the loop writes only through that one validated block.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Each float is widened to double before it reaches the destination, and float-to-double widening
 * is exact, so rounding comes only from the double arithmetic in the block. Only double operators
 * are accepted, and equality always answers false.
 */
public class ArrayFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {
	
	/**
	 * Adds each source float to its slot. An empty source writes nothing but still runs the range
	 * check and the block validation.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		// Destination indices are checked against the source length before any block is read or
		// written.
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The block and position are first read plainly. Only when that pair fails validation does
		// the code spin, re-reading both with the volatile getters inside the condition until a
		// pair validates. The wait has no bound or back-off.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		// This is the base offset of the vector inside its block. Source index i maps to slot base
		// + i, so base 16 puts srcArray[3] at slot 19.
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, srcArray[i]);
		}
	}
	
	/**
	 * Math.max(0f, x) keeps only positive parts: {2.5, -1} adds 2.5 and 0, leaving the second slot
	 * as it was. A NaN source still adds NaN, because Math.max passes NaN through.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, Math.max(0f, srcArray[i]));
		}
	}
	
	/**
	 * Math.min(0f, x) keeps only negative parts: {2.5, -1} adds 0 and -1.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, Math.min(0f, srcArray[i]));
		}
	}

	@Override
	public void minus(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// The float is negated before widening. Negation is exact, so this equals subtracting
			// the widened value.
			dstBlock.addDouble(dstBlockAddr + i, - srcArray[i]);
		}
	}
	
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Subtracts positive parts: for {2.5, -1} the added terms are -2.5 and -0.0. Adding
			// -0.0 leaves a slot unchanged.
			dstBlock.addDouble(dstBlockAddr + i, - Math.max(0f, srcArray[i]));
		}
	}
	
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Subtracts negative parts by adding their magnitude: for {2.5, -1} the terms are -0.0
			// and 1, so a slot holding 4 at index 1 becomes 5.
			dstBlock.addDouble(dstBlockAddr + i, - Math.min(0f, srcArray[i]));
		}
	}
	
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			// Overwrites instead of accumulating. Destination slots at or past the source length
			// are left as they were.
			dstBlock.writeDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// A float vector and a double vector are never reported as equal.
		return false;
	}

	/**
	 * The int, long and float operator variants throw UnsupportedOperationException naming the
	 * runtime class.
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
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// Unlike the other operations, a failed first validation hands the whole call to
		// slowApplyAsDouble, which repeats the cast and range check before spinning. The return
		// keeps this loop off an unvalidated block.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsDouble(source, destination, operator);
			return;
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * applyAsDouble calls this after its first validation fails. It fetches the pair afresh and
	 * spins until it validates, then runs the same loop as the fast path.
	 */
	protected void slowApplyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		final ArrayFloatVector src = (ArrayFloatVector) source;
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}

		final float[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	protected static void applyOperation(final int i, final DoubleBinaryOperator operator, final float[] srcArray, final ArrayDoubleVector dstBlock, final int dstBlockAddr) {
		// Reads the slot as the first operand and takes the widened source float as the second,
		// then writes the result back. With a subtracting operator, slot 5 and source 2 leave 3.
		dstBlock.writeDouble(dstBlockAddr + i, operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcArray[i]));
	}

}
