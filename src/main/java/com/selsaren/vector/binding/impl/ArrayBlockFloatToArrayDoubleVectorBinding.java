/*
 * Applies element-wise arithmetic from a block-backed float source onto a double array
 * destination. Each working method casts its arguments, reads the source length, checks the
 * destination for that range and takes a block and position pair from the source that
 * validateBlock accepts. It then walks the destination's backing array, reading source element i
 * at the block address plus i. The plus and minus families add or subtract the raw value or only
 * its positive or negative part, and copyFrom overwrites. applyAsDouble tries one plain read of
 * the pair and falls back to slowApplyAsDouble, which retries through the volatile getters; the
 * int, long and float operator forms throw, and float values are widened to double before they are
 * combined.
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
 * Implementation of {@link AVectorBinding} to perform basic operations between a float block vector {@link ArrayFloatVector}
 * as source vector and a double vector {@link ArrayDoubleVector} as destination.
 *
 * @see AVectorBinding
 */
public class ArrayBlockFloatToArrayDoubleVectorBinding extends AVectorBinding
{
	/**
	 * Adds each source element to the matching destination element; for a source of [1.5, -2.0]
	 * and a destination of [1.0, 1.0] the result is [2.5, -1.0].
	 */
	@Override
	public void plus(IVector source, IVector destination)
	{
		// The casts throw ClassCastException if the source is not an IBlockVector or the
		// destination not an ArrayDoubleVector, before anything is written.
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		// The loop writes destination indexes 0 to srcLen-1 only, so entries past srcLen keep
		// their values; the check runs before the source block is read.
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// A pair from the plain getters may fail validation; the loop then rereads block and
		// position together through the volatile getters until validateBlock accepts them, so the
		// loop below never starts on a rejected pair.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		// The address is derived from the validated position, so it belongs to srcBlock; with an
		// address of 8, element 2 is read from block index 10 and lands in destination index 2.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			dstArray[i] += srcBlock.readFloat(srcBlockAddr + i);
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Math.max keeps only the positive part: a source of -2.0 adds 0.0 and 3.0 adds 3.0,
			// and the float result is widened to double for the addition.
			dstArray[i] += Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Math.min keeps only values at or below zero: a source of -2.0 adds -2.0 while 3.0
			// adds 0.0.
			dstArray[i] += Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void minus(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			dstArray[i] -= srcBlock.readFloat(srcBlockAddr + i);
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Subtracts only positive parts: a source of 4.0 lowers the destination by 4.0, a
			// source of -1.0 leaves it unchanged.
			dstArray[i] -= Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Subtracting the negative part raises the destination: a source of -3.0 turns 1.0
			// into 4.0, while positive sources change nothing.
			dstArray[i] -= Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Overwrites rather than accumulates, so prior values in indexes 0 to srcLen-1 are
			// lost; each float widens to double exactly.
			dstArray[i] = srcBlock.readFloat(srcBlockAddr + i);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination)
	{
		return false;
	}

	/**
	 * Of the operator forms, this binding implements the double one; the int, long and float forms
	 * throw UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator)
	{
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator)
	{
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {

		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>)source;
		final ArrayDoubleVector dst = (ArrayDoubleVector)destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		final ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Nothing has been written to the destination yet, so handing the whole call to
		// slowApplyAsDouble, which repeats the size read, the check and the retrying snapshot,
		// applies no element twice.
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {

			// Synchronize block and position
			this.slowApplyAsDouble(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final double[] dstArray = dst.getUnderlying();

		// Hot loop
		for(int i=0;i<srcLen;++i) {
			// srcBlock and srcBlockAddr stay fixed for the whole loop, so every element is read
			// through the same validated block and address pair.
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Produces the same result as applyAsDouble, but starts from fresh reads and retries through
	 * the volatile getters; applyAsDouble calls it when its first plain pair fails validation.
	 */
	protected void slowApplyAsDouble(IVector source, 		// NOSONAR Slow synchronization implementation with various branching
			IVector destination,
			DoubleBinaryOperator operator) {

		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final double[] dstArray = dst.getUnderlying();

		// Hot loop
		for(int i=0;i<srcLen;++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	/**
	 * Passes the current destination value first and the widened source value second, so with an
	 * operator (d, s) -> d - s, d of 5.0 and s of 2.0 the stored value is 3.0.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, ArrayFloatVector srcBlock, int srcBlockAddr, double[] dstArray) {
		dstArray[i] = operator.applyAsDouble(dstArray[i], srcBlock.readFloat(srcBlockAddr + i));
	}
}
