/*
 * Applies element-wise arithmetic, comparison and custom float operators from a block-backed float
 * source onto a float array destination. Each working method casts its arguments, reads the source
 * length, checks the destination for that range and takes a block and position pair that
 * validateBlock accepts. It then walks the destination's backing array, reading source element i
 * at the block address plus i. The plus and minus families combine the raw value or only its
 * positive or negative part, copyFrom overwrites and equals compares bit patterns. applyAsFloat
 * tries one plain read of the pair and falls back to slowApplyAsFloat, which retries through the
 * volatile getters; the int, long and double operator forms throw, and all arithmetic stays in
 * float precision.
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

/**
 * Implementation of {@link AVectorBinding} to perform basic operations between a float block vector {@link ArrayFloatVector}
 * as source vector and float vector {@link ArrayFloatVector} as destination.
 *
 * @see AVectorBinding
 */
public class ArrayBlockFloatToArrayFloatVectorBinding extends AVectorBinding
{
	/**
	 * Adds each source element to the matching destination element; a source of [1.5, -2.0] onto
	 * [1.0, 1.0] gives [2.5, -1.0].
	 */
	@Override
	public void plus(IVector source, IVector destination)
	{
		// The casts throw ClassCastException if the source is not an IBlockVector or the
		// destination not an ArrayFloatVector, before any write.
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

		// Read size once for all
		final int srcLen = src.size();
		// Only destination indexes 0 to srcLen-1 are written, so a longer destination keeps its
		// tail; the check runs before the source block is read.
		dst.checkIndex(0, srcLen);

		// Read everything from source
		ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// If the plain pair fails validation, block and position are reread together through the
		// volatile getters until validateBlock accepts them, so the loop never runs on a rejected
		// pair.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			do {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
		}

		// Derived from the validated position, so it belongs to srcBlock; with an address of 8,
		// element 2 comes from block index 10 and goes to destination index 2.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// The sum is rounded to float: adding 1.0E-8 to 1.0 leaves 1.0, where a double
			// destination would keep a distinct value.
			dstArray[i] += srcBlock.readFloat(srcBlockAddr + i);
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Math.max drops negative values: a source of -2.0 adds 0.0 while 3.0 adds 3.0.
			dstArray[i] += Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Math.min keeps values at or below zero: a source of -2.0 adds -2.0 while 3.0 adds
			// 0.0.
			dstArray[i] += Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void minus(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Subtracts the raw source value, so a source of -2.0 raises the destination by 2.0.
			dstArray[i] -= srcBlock.readFloat(srcBlockAddr + i);
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Only positive parts are subtracted: a source of 4.0 lowers the destination by 4.0, a
			// source of -1.0 changes nothing.
			dstArray[i] -= Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination)
	{
		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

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
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Overwrites rather than accumulates, so prior values in indexes 0 to srcLen-1 are
			// lost.
			dstArray[i] = srcBlock.readFloat(srcBlockAddr + i);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination)
	{
		// Differing sizes end the comparison before any cast, so vectors of other kinds with a
		// mismatched size return false rather than throwing.
		if (source.size() != destination.size()) {
			return false;
		}

		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// floatToIntBits compares bit patterns, so a NaN matches any NaN while 0.0 and -0.0
			// differ, unlike the == operator.
			if (Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i)) != Float.floatToIntBits(dstArray[i])) {
				return false;
			}
		}

		// Reached once all srcLen pairs match; with srcLen 0 the loop does not run and the result
		// is true, provided the checks above pass.
		return true;
	}

	/**
	 * Of the operator forms, this binding implements the float one; the int, long and double forms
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
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator)
	{
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {

		@SuppressWarnings("unchecked") final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>)source;
		final ArrayFloatVector dst = (ArrayFloatVector)destination;

		// Read size once for all
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		// Read everything from source
		final ArrayFloatVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Nothing has been written to the destination yet, so handing the whole call to
		// slowApplyAsFloat, which repeats the size read, the check and the retrying snapshot,
		// applies no element twice.
		if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {

			// Synchronize block and position
			this.slowApplyAsFloat(source, destination, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

		// Read directly in underlying array
		final float[] dstArray = dst.getUnderlying();

		// Hot loop
		for(int i=0;i<srcLen;++i) {
			// srcBlock and srcBlockAddr stay fixed for the whole loop, so every element is read
			// through the same validated block and address pair.
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	/**
	 * Produces the same result as applyAsFloat but starts from fresh reads and retries through the
	 * volatile getters; applyAsFloat calls it when its first plain pair fails validation.
	 */
	protected void slowApplyAsFloat(IVector source, 		// NOSONAR Slow synchronization implementation with various branching
			IVector destination,
			FloatBinaryOperator operator) {

		@SuppressWarnings("unchecked")
		final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
		final ArrayFloatVector dst = (ArrayFloatVector) destination;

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
		final float[] dstArray = dst.getUnderlying();

		// Hot loop
		for(int i=0;i<srcLen;++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	/**
	 * Passes the current destination value first and the source value second, so with an operator
	 * (d, s) -> d - s, d of 5.0 and s of 2.0 the stored value is 3.0.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, ArrayFloatVector srcBlock, int srcBlockAddr, float[] dstArray) {
		dstArray[i] = operator.applyAsFloat(dstArray[i], srcBlock.readFloat(srcBlockAddr + i));
	}
}
