/*
 * Adds, subtracts, copies, compares or combines an int source held in a block of an
 * ArrayIntegerVector into a plain ArrayIntegerVector destination. Each method reads the source
 * through its block at a validated offset plus i, but indexes the destination's backing array
 * directly from 0. The source block and position are checked with validateBlock and read again
 * until they match. applyAsInt skips that retry by handing off to slowApplyAsInt. The class
 * declares no fields.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} and specialized methods for the following case: Destination vector:
 * {@link com.selsaren.vector.array.impl.ArrayIntegerVector ArrayIntegerVector}, Source vector:
 * {@link com.selsaren.vector.IBlockVector IBlockVector} of
 * {@link com.selsaren.vector.array.impl.ArrayIntegerVector ArrayIntegerVector}. <br>
 * <br>
 * <br>
 * This class works directly on the underlying block of the source and the underlying array of the destination. In the
 * {@link #copyFrom(IVector, IVector)} method, values are copied to the destination as they are.
 * <p>
 * If the source block is not consistent with its position when the operation starts, the block and position are read
 * again until they match. {@link #applyAsInt(IVector, IVector, IntBinaryOperator)} instead falls back on
 * {@link #slowApplyAsInt(IVector, IVector, IntBinaryOperator)} in that case.
 *
 */
@SuppressWarnings({ "unused", "rawtypes" })
public class ArrayBlockIntegerToArrayIntegerVectorBinding extends AVectorBinding {

	// Adds source elements into the first n slots of the destination array, where n is the source
	// size.
	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		// This check covers the destination range 0 to srcLen and runs before the array is read
		// directly.
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Retries with the volatile getters, rereading block and position together until
		// validateBlock accepts them.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		// The destination is indexed from 0 with no block offset, unlike the source, which is read
		// at srcBlockAddr+i.
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			// Plain int addition, so sums past Integer.MAX_VALUE wrap as in Java int arithmetic.
			dstArray[i] += srcBlock.readInt(srcBlockAddr + i);
		}
	}

	// Negative source values count as zero. Source values 5 and -3 add 5 and 0.
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] += Math.max(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	// Adds only the negative part. Source values 5 and -3 add 0 and -3.
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] += Math.min(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	// Subtracts each source value from the destination element at the same index.
	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= srcBlock.readInt(srcBlockAddr + i);
		}
	}

	// Subtracts only positive source values. Source values 5 and -3 change the destination by -5
	// and 0.
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= Math.max(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	// Subtracting min(0, x) removes the negative part, so a source value of -3 raises the
	// destination by 3 and a source value of 5 leaves it unchanged.
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= Math.min(0, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	// Overwrites destination slots 0 to n-1 with the source values. Slots beyond the source size
	// keep their old values.
	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] = srcBlock.readInt(srcBlockAddr + i);
		}
	}

	// Compares the two vectors element by element, returning true only when the sizes match and
	// every pair of values is equal.
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(IVector source, IVector destination) {
		// The sizes are compared first, so vectors of different lengths return false without any
		// block being read.
		if (source.size() != destination.size()) {
			return false;
		}
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			// Returns at the first mismatch. For sources 1,2,3 and 1,9,3, the check stops at index
			// 1.
			if (srcBlock.readInt(srcBlockAddr + i) != dstArray[i]) {
				return false;
			}
		}
		// Reached only when all elements match, including the empty case, where two vectors of
		// size zero are equal.
		return true;
	}

	// Single-attempt read of the source block. If it fails validation, the whole call is redone by
	// slowApplyAsInt.
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {

		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// Nothing has been written yet, so restarting in the slow path from the original
			// vectors repeats no work.
			this.slowApplyAsInt(source, destination, operator);
			return;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			ArrayBlockIntegerToArrayIntegerVectorBinding.applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}
	}

	// Long, double and float operators are not handled here; only applyAsInt does the work.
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

	// Same as applyAsInt, but spins on the volatile getters until the source pair validates.
	@SuppressWarnings("unchecked")
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int[] dstArray = dst.getUnderlying();
		for (int i = 0; i < srcLen; i++) {
			ArrayBlockIntegerToArrayIntegerVectorBinding.applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
		}

	}

	// The operator receives the current destination value first and the source value second. With
	// max as the operator, destination 4 and source 9 store 9.
	protected static void applyOperation(int i, IntBinaryOperator operator, ArrayIntegerVector srcBlock,
			int srcBlockAddr, int[] dstArray) {
		dstArray[i] = operator.applyAsInt(dstArray[i], srcBlock.readInt(srcBlockAddr + i));
	}

}
