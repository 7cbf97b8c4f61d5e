/*
 * Combines a source block vector, whose elements sit inside a shared ArrayDoubleVector block at
 * some position, with a plain ArrayDoubleVector destination, element by element. Each operation
 * casts both arguments and checks the destination against the source length. It then gets a block
 * and position pair that ABlockVector.validateBlock accepts, turns the position into an int offset
 * into the block, and loops over the first srcLen destination slots. The block is first read with
 * plain getters and is reread with volatile getters only when validation fails. Only double
 * operations are supported; the int, long and float apply variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields; each method works only on its arguments, and source element i is always read
 * from block index srcBlockAddr + i and paired with destination index i.
 */
public class ArrayBlockDoubleToArrayDoubleVectorBinding extends AVectorBinding {

    @Override
    @SuppressWarnings("unchecked")
    public void plus(IVector source, IVector destination) {
        // The casts throw ClassCastException if the source is not a block vector or the
        // destination is not an ArrayDoubleVector; the generic type argument itself is not checked
        // at runtime, hence the suppression.
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        // checkIndex is called with offset 0 and length srcLen before any element is written,
        // since the loop below writes dstArray[0] through dstArray[srcLen - 1].
        dst.checkIndex(0, srcLen);

        // Block and position are read separately, so validateBlock checks them as a pair before
        // the position is used as an offset into that block.
        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                // The do-while keeps rereading both values with volatile reads until a matching
                // pair is seen; it has no retry limit, so it spins for as long as validation keeps
                // failing.
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        // getBlockPosition reduces the long position to the int offset of this vector's first
        // element within srcBlock.
        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // For srcLen 3 and offset 10, this adds block elements 10, 11 and 12 into destination
            // elements 0, 1 and 2; destination elements from srcLen onward are left unchanged.
            dstArray[i] += srcBlock.readDouble(srcBlockAddr + i);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void plusPositiveValues(IVector source, IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // Math.max(0, x) drops negative contributions: a source value of -2 adds 0 and a value
            // of 3 adds 3; a NaN source still propagates, because Math.max returns NaN.
            dstArray[i] += Math.max(0, srcBlock.readDouble(srcBlockAddr + i));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void plusNegativeValues(IVector source, IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // Math.min(0, x) keeps only the negative parts: a source value of -2 adds -2, while a
            // value of 3 adds 0.
            dstArray[i] += Math.min(0, srcBlock.readDouble(srcBlockAddr + i));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void minus(IVector source, IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            dstArray[i] -= srcBlock.readDouble(srcBlockAddr + i);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void minusPositiveValues(IVector source, IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // Subtracts only the positive parts: a source value of 3 takes 3 off, while -2 leaves
            // the element unchanged.
            dstArray[i] -= Math.max(0, srcBlock.readDouble(srcBlockAddr + i));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void minusNegativeValues(IVector source, IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // Subtracting min(0, x) raises the element by the size of each negative source: a
            // source value of -2 adds 2, and a value of 3 leaves the element unchanged.
            dstArray[i] -= Math.min(0, srcBlock.readDouble(srcBlockAddr + i));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void copyFrom(IVector source, IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // Overwrites the first srcLen destination elements without reading their previous
            // contents.
            dstArray[i] = srcBlock.readDouble(srcBlockAddr + i);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(IVector source, IVector destination) {
        // Sizes are compared first, so vectors of different length return false without any cast
        // or block read.
        if (source.size() != destination.size()) {
            return false;
        }
        
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {

            // Need to compare the bit patterns, in order to manage NaN causing issues with the a == b operator
            // (the Nan value of a vector is equal to itself).
            if (Double.doubleToLongBits(srcBlock.readDouble(srcBlockAddr + i)) != Double.doubleToLongBits(dstArray[i])) {
                // Comparing bits also separates 0.0 from -0.0, so those two values make the
                // vectors unequal even though 0.0 == -0.0 is true; the method returns at the first
                // mismatch.
                return false;
            }
        }
        
        // Reached only when all srcLen elements match, which includes the case where both sizes
        // are 0.
        return true;
    }

    /**
     * The int variant, like the long and float variants, throws UnsupportedOperationException
     * naming the runtime class, so callers must use applyAsDouble for this pairing.
     */
    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }
    @Override
    @SuppressWarnings("unchecked")
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // Unlike the other methods, a failed first validation hands the whole operation to
        // slowApplyAsDouble, which repeats the cast, the size check and the plain read before
        // entering the volatile retry loop; the return keeps the fast loop from running with the
        // unvalidated pair.
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            this.slowApplyAsDouble(source, destination, operator);
            return;
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            // Each step reads the destination value before overwriting it, so an operator such as
            // (a, b) -> b behaves like copyFrom.
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
        }
    }


    /**
     * Fallback path for applyAsDouble; being protected, it can be overridden to change how a
     * failed fast read is handled. It starts over from size() instead of reusing the caller's
     * values.
     */
    @SuppressWarnings("unchecked")
    protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final ArrayDoubleVector dst = (ArrayDoubleVector) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // Likely incorrect read
            // Re-read volatile only if needed
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        final double[] dstArray = dst.getUnderlying();
        for (int i = 0; i < srcLen; i++) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
        }
    }

    /**
     * Writes operator(destination, source) back into destination slot i, with the current
     * destination value as the left operand and the source block value as the right; with a
     * subtraction operator, a destination of 5 and a source of 2 give 3.
     */
    protected static void applyOperation(int i, DoubleBinaryOperator operator, ArrayDoubleVector srcBlock, int srcBlockAddr, final double[] dstArray) {
        dstArray[i] = operator.applyAsDouble(dstArray[i], srcBlock.readDouble(srcBlockAddr + i));
    }

    /**
     * The float variant is unsupported in the same way as the int and long variants.
     */
    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }
}
