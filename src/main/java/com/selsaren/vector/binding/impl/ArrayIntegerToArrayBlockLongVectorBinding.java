/*
 * Adds, subtracts, copies or combines the int values of an ArrayIntegerVector into a run of a long
 * block held by a block-vector destination. Each operation casts its arguments and calls
 * checkIndex with the source length. It then reads the destination's block and position as a pair,
 * re-reading through the volatile getters until ABlockVector.validateBlock accepts them. Source
 * index i lands at block offset getBlockPosition(position) + i, holding an int value in a long
 * slot. Among the operator variants only applyAsLong is supported; applyAsInt, applyAsDouble and
 * applyAsFloat throw UnsupportedOperationException.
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
 * Process to add, minus and copy the data from an ArrayIntegerVector source to an ArrayBlockLongVector.
 * Copy is semantically equivalent with an addition to 0.
 * 
 */
public  class ArrayIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#plus(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void plus(IVector sourceVector, IVector destVector) {

        // The source must be an ArrayIntegerVector or the cast throws. The destination cast is
        // unchecked in its type argument, so a block that is not an ArrayLongVector fails only at
        // the getBlock assignment.
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        // The check runs on the range starting at 0 with the source length before any block is
        // read or written.
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // If the first read pair does not validate, both are re-read through the volatile getters
        // until validateBlock accepts them, with no pause or limit.
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        // Source index i maps to block slot dstBlockAddr + i; with an offset of 4, a 2-element
        // source touches slots 4 and 5.
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // addLong accumulates the int source value onto the existing long slot. An empty
                // source changes nothing.
                dstBlock.addLong(dstBlockAddr + i, srcArray[i] );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#plusPositiveValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void plusPositiveValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Negative values contribute 0, so source {7, -1} adds 7 and then 0.
                dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#plusNegativeValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void plusNegativeValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Only negatives contribute, so source {7, -1} adds 0 and then -1.
                dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#minus(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void minus(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // The negation is evaluated in int before the value reaches the long slot. As a
                // result, Integer.MIN_VALUE is added as Integer.MIN_VALUE rather than as its
                // positive magnitude.
                dstBlock.addLong(dstBlockAddr + i, - srcArray[i] );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#minusPositiveValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void minusPositiveValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Only positive values are subtracted, so source {7, -1} adds -7 and then 0.
                dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#minusNegativeValues(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void minusNegativeValues(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // Negative values are subtracted by adding their magnitude, so source {7, -1} adds
                // 0 and then 1. The int negation again leaves Integer.MIN_VALUE unchanged.
                dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcArray[i]) );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#copyFrom(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public void copyFrom(IVector sourceVector, IVector destVector) {

        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
                // writeLong overwrites each slot in the range with the int value. Slots outside
                // dstBlockAddr through dstBlockAddr + srcLen - 1 keep their values.
                dstBlock.writeLong(dstBlockAddr + i, srcArray[i] );
        }

	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.impl.AVectorBinding#equals(com.selsaren.vector.IVector, com.selsaren.vector.IVector)
	 */
	@Override
	public boolean equals(IVector sourceVector, IVector destVector) {
	    return false;
	}

	/* (non-Javadoc)
	 * @see com.selsaren.vector.binding.IVectorBinding#applyAsInt(com.selsaren.vector.IVector, com.selsaren.vector.IVector, java.util.function.IntBinaryOperator)
	 */
	@Override
	public void applyAsInt(IVector sourceVector, IVector destVector, IntBinaryOperator operator) {
		// Int operators are rejected here because the destination slots are longs; the message
		// names the runtime class.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector sourceVector, IVector destVector, LongBinaryOperator operator) {
        // Fast path: if the first block and position read validates, the operator runs at once.
        // Otherwise slowApplyAsLong redoes the whole setup.
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        	// The restart repeats the casts and checkIndex before waiting for a valid pair.
        	slowApplyAsLong(sourceVector, destVector, operator);
        	return;
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
            applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
        }
	}

	@Override
	public void applyAsDouble(IVector sourceVector, IVector destVector, DoubleBinaryOperator operator) {
		// Double and float operators are not accepted for a long destination.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector sourceVector, IVector destVector, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Slower version that waits until the destination block and position are consistent before applying the operator.
	 */
	protected void slowApplyAsLong(IVector sourceVector, IVector destVector, LongBinaryOperator operator) {
        final ArrayIntegerVector srcVector = (ArrayIntegerVector) sourceVector;
        final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destVector;

        final int srcLen = srcVector.size();
        dst.checkIndex(0, srcLen);

        ArrayLongVector dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                // This path waits here, without limit, until a block and position pair validates.
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
        }

        final int[] srcArray = srcVector.getUnderlying();
        final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen ; i++) {
            applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
        }

	}

	/**
	 * The long destination value is the left operand and the int source value, widened to long by
	 * LongBinaryOperator, is the right. With (a, b) -> Math.max(a, b), destination 2 and source 9
	 * store 9.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, int[] srcArray, ArrayLongVector dstBlock, int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcArray[i]));
	}
}
