/*
 * Moves values from a vector backed by an int array into a vector backed by long buffer blocks,
 * one element at a time. Each operation casts both arguments to those concrete shapes and checks
 * the destination range from 0 to the source size. It then gets a block and position that
 * validateBlock accepts and turns the position into an offset inside that block. Finally it loops
 * over the source array, adding, subtracting, overwriting or combining each value at offset plus
 * index. The int, double and float apply variants throw, and equals returns false.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields, so each call works only on the two vectors passed in and on the block it
 * reads from the destination.
 */
public class ArrayIntegerToBufferLongVectorBinding extends AVectorBinding {

    @Override
    public void plus(IVector source, IVector destination) {
        // A source of any other class fails here with ClassCastException before the destination is
        // looked at.
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        // Runs before the block is fetched, with the source length as the span the loop below
        // writes, starting at index 0.
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        // The plain reads are tried first; the volatile getters are used only when validateBlock
        // rejects that pair, and the retry loop has no bound, so it spins until a matching block
        // and position are seen.
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        // Element i of the source lands at this in-block offset plus i, so the whole run must lie
        // inside the one block returned above.
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // The int is widened to long before the add. Example: a destination holding 5 and a
            // source value of -3 leaves 2.
            dstBlock.addLong(dstBlockAddr + i, srcArray[i]);
        }

    }

    @Override
    public void plusPositiveValues(IVector source, IVector destination) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Negative source values contribute nothing. Example: -4 adds 0 and 7 adds 7.
            dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcArray[i]));
        }

    }

    @Override
    public void plusNegativeValues(IVector source, IVector destination) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Only negative source values contribute. Example: -4 adds -4 and 7 adds 0.
            dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcArray[i]));
        }

    }

    @Override
    public void minus(IVector source, IVector destination) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Subtraction is done by adding the negated int. Example: a destination holding 10 and
            // a source value of 3 leaves 7.
            dstBlock.addLong(dstBlockAddr + i, -srcArray[i]);
        }

    }

    @Override
    public void minusPositiveValues(IVector source, IVector destination) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Only positive values are subtracted. Example: 7 lowers the element by 7, and -4
            // leaves it unchanged.
            dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcArray[i]));
        }

    }

    @Override
    public void minusNegativeValues(IVector source, IVector destination) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Negating the clamped value turns negative inputs into a positive add. Example: -4
            // raises the element by 4, and 7 adds 0.
            dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcArray[i]));
        }

    }

    @Override
    public void copyFrom(IVector source, IVector destination) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Overwrites instead of adding, so earlier destination contents at these offsets are
            // lost. Destination elements past the source length are not written.
            dstBlock.writeLong(dstBlockAddr + i, srcArray[i]);
        }
    }

    @Override
    public boolean equals(IVector source, IVector destination) {
        // Returns false for any pair, including identical contents, without reading either vector.
        return false;
    }

    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        // Throws on every call; among the apply variants, only applyAsLong works with this
        // pairing.
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());

    }

    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // A single rejected read hands the whole operation to slowApplyAsLong, which repeats the
        // casts and the range check before retrying with volatile reads.
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            slowApplyAsLong(source, destination, operator);
            return;
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Each element goes through a read-then-write in applyOperation, so the operator sees
            // the destination value before the source value.
            applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
        }

    }

    @Override
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        // Throws on every call, like applyAsInt and applyAsFloat.
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());

    }

    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this.getClass().getName());

    }

    /**
     * Applies the operator after re-reading the destination block until it is consistent.
     */
    protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        ArrayIntegerVector src = (ArrayIntegerVector) source;
        @SuppressWarnings("unchecked")
        IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;
        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        // paranoiac check
        BufferLongVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int[] srcArray = src.getUnderlying();
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; ++i) {
            // Same per-element step as the fast path in applyAsLong; only the way the block and
            // position were obtained differs.
            applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
        }
    }

    /**
     * Shared by both apply paths; i indexes the source array and is added to dstBlockAddr for the
     * destination offset.
     */
    protected static void applyOperation(int i, LongBinaryOperator operator, int[] srcArray,
            BufferLongVectorBlock dstBlock, int dstBlockAddr) {
        // The current destination long is the left operand and the widened source int is the right
        // one. Example: with (a, b) -> a * b, a destination holding 3 and a source value of 4
        // writes 12.
        dstBlock.writeLong(dstBlockAddr + i,
                operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcArray[i]));
    }

}
