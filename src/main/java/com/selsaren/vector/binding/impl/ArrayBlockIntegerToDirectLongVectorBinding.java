/*
 * Performs element-wise operations from a block vector of int values, held in an array-backed
 * block, into a block vector of long values, written by raw address through UNSAFE at 8-byte
 * steps. Each operation follows the same path. It casts both vectors and range-checks the
 * destination against the source size. It reads each vector's block and position, retrying through
 * the volatile getters until validateBlock accepts the pair, then turns the positions into a
 * source element index and a destination address. A four-wide loop and a one-at-a-time loop then
 * process the elements, with each int widened to long before any arithmetic. Of the operator
 * forms, only applyAsLong works, and it falls back to slowApplyAsLong when its first reads do not
 * validate.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for one pairing of vector kinds: int source blocks read through
 * ArrayIntegerVector.readInt, and long destination blocks accessed by raw address. Every method
 * casts its arguments without a prior type check, so callers must pass vectors backed by these
 * block types.
 */
public class ArrayBlockIntegerToDirectLongVectorBinding extends AVectorBinding {
    /**
     * Adds each source int to the destination long at the same index, in place, so dst[k] becomes
     * dst[k] + src[k] for each k below the source size.
     */
    @Override
    public void plus(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        // The source size alone sets how many elements are processed; the destination is only
        // asked to cover that many.
        int srcLen = src.size();
        // The range check on the destination comes before any write, because the UNSAFE reads and
        // writes below have no bounds check of their own.
        dst.checkIndex(0, srcLen);
        
        // Block and position are first read with the plain getters. If validateBlock rejects that
        // pair, the loop under the if re-reads both through the volatile getters, reassigning them
        // together in its condition. It spins with no pause until a pair is accepted, so the block
        // and position used below always come from the same attempt.
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        // Same read-and-retry step for the destination, done only after the source pair has been
        // accepted.
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        // The source position becomes an int element index into the source block; i is added to it
        // in element units, one per value.
        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        // The destination position becomes a raw address; the shift of 3 matches the 8-byte long
        // stride used by every write below.
        long dstPos = getPos(dstBlock, dstPostion, 3);
        // maxPos bounds the whole run and maxUnroll bounds the part handled in 32-byte groups of
        // four longs; both come from the same start address and element count.
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        // i counts source elements while dstPos counts bytes, so they stay in step at one element
        // to 8 bytes: with i at 6, dstPos is 48 bytes past its start.
        int i = 0;
        while (dstPos < maxUnroll) {
            // The int from readInt widens to long before the addition, so each sum is computed in
            // 64 bits; for example, 2147483647 added to a destination of 1 gives 2147483648 rather
            // than a wrapped int.
            UNSAFE.putLong(dstPos,     UNSAFE.getLong(dstPos) + srcBlock.readInt(srcBlockAddr+i));
            UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + srcBlock.readInt(srcBlockAddr+i+1));
            UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + srcBlock.readInt(srcBlockAddr+i+2));
            UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + srcBlock.readInt(srcBlockAddr+i+3));
            dstPos += 32;
            i += 4;
        }
        // Finishes the elements the four-wide loop left, one long per pass, continuing from the
        // dstPos and i where that loop stopped.
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + srcBlock.readInt(srcBlockAddr+i));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Like plus, but only positive source values are added: Math.max(0, v) maps negatives to 0, so
     * a source of -5 leaves the destination unchanged while 7 adds 7.
     */
    @Override
    public void plusPositiveValues(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Math.max is evaluated on int, and only its result widens for the long addition.
            UNSAFE.putLong(dstPos,     UNSAFE.getLong(dstPos) + Math.max(0, srcBlock.readInt(srcBlockAddr+i)));
            UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + Math.max(0, srcBlock.readInt(srcBlockAddr+i+1)));
            UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + Math.max(0, srcBlock.readInt(srcBlockAddr+i+2)));
            UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + Math.max(0,srcBlock.readInt(srcBlockAddr+i+3)));
            dstPos += 32;
            i += 4;
        }
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0, srcBlock.readInt(srcBlockAddr+i)));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Adds only negative source values: Math.min(0, v) maps positives to 0, so -3 adds -3 and 4
     * adds nothing.
     */
    @Override
    public void plusNegativeValues(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            UNSAFE.putLong(dstPos,     UNSAFE.getLong(dstPos) + Math.min(0, srcBlock.readInt(srcBlockAddr+i)));
            UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + Math.min(0, srcBlock.readInt(srcBlockAddr+i+1)));
            UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + Math.min(0, srcBlock.readInt(srcBlockAddr+i+2)));
            UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + Math.min(0,srcBlock.readInt(srcBlockAddr+i+3)));
            dstPos += 32;
            i += 4;
        }
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0, srcBlock.readInt(srcBlockAddr+i)));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Subtracts each source int from the matching destination long in place. The widening happens
     * before subtracting, so taking Integer.MIN_VALUE from 0 gives 2147483648 without wrapping.
     */
    @Override
    public void minus(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            UNSAFE.putLong(dstPos,     UNSAFE.getLong(dstPos) - srcBlock.readInt(srcBlockAddr+i));
            UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - srcBlock.readInt(srcBlockAddr+i+1));
            UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - srcBlock.readInt(srcBlockAddr+i+2));
            UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - srcBlock.readInt(srcBlockAddr+i+3));
            dstPos += 32;
            i += 4;
        }
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - srcBlock.readInt(srcBlockAddr+i));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Subtracts only positive source values: 9 lowers the destination by 9, while -2 leaves it
     * unchanged.
     */
    @Override
    public void minusPositiveValues(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            UNSAFE.putLong(dstPos,     UNSAFE.getLong(dstPos) - Math.max(0, srcBlock.readInt(srcBlockAddr+i)));
            UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - Math.max(0, srcBlock.readInt(srcBlockAddr+i+1)));
            UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - Math.max(0, srcBlock.readInt(srcBlockAddr+i+2)));
            UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - Math.max(0, srcBlock.readInt(srcBlockAddr+i+3)));
            dstPos += 32;
            i += 4;
        }
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0, srcBlock.readInt(srcBlockAddr+i)));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Subtracts only the negative source values, which raises the destination: -4 adds 4 and
     * positives change nothing. Math.min(0, Integer.MIN_VALUE) stays MIN_VALUE, and the long
     * subtraction then adds 2147483648 without wrapping.
     */
    @Override
    public void minusNegativeValues(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            UNSAFE.putLong(dstPos,     UNSAFE.getLong(dstPos) - Math.min(0, srcBlock.readInt(srcBlockAddr+i)));
            UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - Math.min(0, srcBlock.readInt(srcBlockAddr+i+1)));
            UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - Math.min(0, srcBlock.readInt(srcBlockAddr+i+2)));
            UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - Math.min(0, srcBlock.readInt(srcBlockAddr+i+3)));
            dstPos += 32;
            i += 4;
        }
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0, srcBlock.readInt(srcBlockAddr+i)));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Overwrites each destination long with the matching source int, sign-extended, so -1 becomes
     * -1L. Old destination values are never read.
     */
    @Override
    public void copyFrom(IVector source, IVector destination) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            UNSAFE.putLong(dstPos,      srcBlock.readInt(srcBlockAddr+i));
            UNSAFE.putLong(dstPos + 8,  srcBlock.readInt(srcBlockAddr+i+1));
            UNSAFE.putLong(dstPos + 16, srcBlock.readInt(srcBlockAddr+i+2));
            UNSAFE.putLong(dstPos + 24, srcBlock.readInt(srcBlockAddr+i+3));
            dstPos += 32;
            i += 4;
        }
        while (dstPos < maxPos) {
            UNSAFE.putLong(dstPos, srcBlock.readInt(srcBlockAddr+i));
            dstPos += 8;
            i++;
        }
    }

    /**
     * Returns false for any pair of arguments, without reading either vector.
     */
    @Override
    public boolean equals(IVector source, IVector destination) {
        return false;
    }

    /**
     * Throws UnsupportedOperationException for any arguments; of the operator forms in this class,
     * only applyAsLong is implemented, matching the long destination.
     */
    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " +this.getClass().getName());
    }

    /**
     * Stores operator(dst[k], src[k]) back into the destination for each element. Unlike the
     * methods above, it does not spin when its first reads fail validation. Instead it hands the
     * whole call to slowApplyAsLong, which repeats the cast, range check and reads from scratch.
     */
    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            slowApplyAsLong(source, destination, operator);
            return;
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // Even after the source pair has validated, this fallback restarts from the source,
        // because slowApplyAsLong takes only the vectors and redoes every read.
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            slowApplyAsLong(source, destination, operator);
            return;
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Each call reads and writes one long, so the operator runs once per element in
            // ascending order, four times per pass.
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            applyOperation(i+1, operator, srcBlock, srcBlockAddr, dstPos+8);
            applyOperation(i+2, operator, srcBlock, srcBlockAddr, dstPos+16);
            applyOperation(i+3, operator, srcBlock, srcBlockAddr, dstPos+24);
            dstPos += 32;
            i += 4;
        }
        // The guard only saves a call: doRemains checks dstPos against maxPos itself and would
        // write nothing if no tail remained.
        if(maxPos!=maxUnroll) {
            doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
        }
    }

    /**
     * Throws for any input, as applyAsInt does.
     */
    @Override
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " +this.getClass().getName());
    }

    /**
     * Throws for any input, as applyAsInt does.
     */
    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " +this.getClass().getName());
    }

    /**
     * Runs the same element loop as applyAsLong, but uses the spinning re-read of both blocks, so
     * it reaches the loop once each pair validates instead of falling back again.
     */
    protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
        IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);
        
        ArrayIntegerVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock=src.getBlockVolatile(), srcPostion=src.getPositionVolatile()));
        }
    
        DirectLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock=dst.getBlockVolatile(), dstPostion=dst.getPositionVolatile()));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        long dstPos = getPos(dstBlock, dstPostion, 3);
        long maxPos = getMaxPos(dstPos, srcLen, 3);
        long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            applyOperation(i+1, operator, srcBlock, srcBlockAddr, dstPos+8);
            applyOperation(i+2, operator, srcBlock, srcBlockAddr, dstPos+16);
            applyOperation(i+3, operator, srcBlock, srcBlockAddr, dstPos+24);
            dstPos += 32;
            i += 4;
        }
        if (maxPos != maxUnroll) {
            doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
        }
    }

    /**
     * Writes operator.applyAsLong(current destination long, source int at srcBlockAddr+i) back to
     * dstPos. The destination value is the left operand and the source value the right, so an
     * operator (a, b) -> a - b behaves like minus. Because it is static and takes everything as
     * arguments, the fast and slow paths share it.
     */
    protected static void applyOperation(
            int i,
            LongBinaryOperator operator,
            ArrayIntegerVector srcBlock,
            int srcBlockAddr,
            long dstPos) {
        UNSAFE.putLong(dstPos, operator.applyAsLong( UNSAFE.getLong(dstPos), srcBlock.readInt(srcBlockAddr+i)));
    }

    /**
     * Walks from dstPos toward maxPos, 8 bytes and one source element at a time; with dstPos 16
     * bytes below maxPos, it applies the operator to elements i and i+1 and stops.
     */
    protected static void doRemains(
            int i,
            LongBinaryOperator operator,
            ArrayIntegerVector srcBlock,
            int srcBlockAddr,
            long dstPos,
            long maxPos) {
        while (dstPos < maxPos) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            dstPos+=8;
            i++;
        }
    }

}
