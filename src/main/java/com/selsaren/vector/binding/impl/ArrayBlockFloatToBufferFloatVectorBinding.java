/*
 * Element-wise float arithmetic between a block vector whose block is an ArrayFloatVector (the
 * source) and one whose block is a BufferFloatVectorBlock (the destination). Each operation casts
 * both arguments, checks that the destination covers the source's length, then takes a block and
 * position for each side that ABlockVector.validateBlock accepts, re-reading through the volatile
 * accessors until it does. Each position is turned into an int offset inside its block, and the
 * loop walks both blocks from those offsets for the source's size. Results go into the destination
 * through addFloat or writeFloat, and only applyAsFloat among the apply methods does any work.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for one pairing of storage kinds: every method casts its arguments to these two block
 * types without checking, so passing other vector kinds fails with a ClassCastException at the
 * first use of a cast value.
 */
public class ArrayBlockFloatToBufferFloatVectorBinding extends AVectorBinding {
    @Override
    public void plus(IVector source, IVector destination) {
        // Passes each source value unchanged to addFloat at the matching destination index; the
        // source's size, not the destination's, sets how many elements are touched.
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        // Validates the destination range up front, before any block is read; a destination longer
        // than the source is allowed, and its elements past srcLen are left alone.
        dst.checkIndex(0, srcLen);

        // Plain accessors are tried first; only when the pair fails validation does the loop
        // switch to the volatile accessors, fetching block and position together on each pass so
        // the pair finally used is one that passed the check.
        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        // Same snapshot rule for the destination; it is taken after the source's, so each side's
        // pair is checked on its own and not against the other side.
        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        // Converts the long position into the int offset of the element inside its block; element
        // i of the vector lives at offset plus i in that block.
        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            dstBlock.addFloat(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
        }
    }

    @Override
    public void plusPositiveValues(IVector source, IVector destination) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Math.max with zero passes positive values and turns negative ones into zero: a
            // source of {3, -2} passes 3 and then 0 to addFloat. A NaN source value still passes
            // NaN, since Math.max returns NaN when either argument is NaN.
            dstBlock.addFloat(dstBlockAddr + i, Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
        }
    }

    @Override
    public void plusNegativeValues(IVector source, IVector destination) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Math.min with zero keeps only the negative part: a source of {3, -2} passes 0 and
            // then -2, so positive source values leave the destination's sums as they were.
            dstBlock.addFloat(dstBlockAddr + i, Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
        }
    }

    @Override
    public void minus(IVector source, IVector destination) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Negates each source value before handing it to addFloat: a source of {3, -2} passes
            // -3 and then 2.
            dstBlock.addFloat(dstBlockAddr + i, -srcBlock.readFloat(srcBlockAddr + i));
        }
    }

    @Override
    public void minusPositiveValues(IVector source, IVector destination) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Negates the positive part: a source of {3, -2} gives Math.max results 3 and 0, so -3
            // and -0.0 are passed, and negative source values contribute nothing.
            dstBlock.addFloat(dstBlockAddr + i, -Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
        }
    }

    @Override
    public void minusNegativeValues(IVector source, IVector destination) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Negates the negative part, which passes the magnitude of each negative value: a
            // source of {3, -2} gives Math.min results 0 and -2, so -0.0 and 2 are passed.
            dstBlock.addFloat(dstBlockAddr + i, -Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
        }
    }

    @Override
    public void copyFrom(IVector source, IVector destination) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // writeFloat overwrites instead of accumulating, so after the loop destination indices
            // 0 to srcLen - 1 hold the source values and the rest keep their old contents.
            dstBlock.writeFloat(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
        }
    }

    @Override
    public boolean equals(IVector source, IVector destination) {
        // Sizes are compared before the casts and snapshots, so vectors of different length return
        // false without touching either block.
        if (source.size() != destination.size()) {
            return false;
        }
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        // After the size check this range test covers the same length as the destination's own
        // size.
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Comparing floatToIntBits instead of using == makes two NaN values compare equal (all
            // NaNs map to one canonical pattern) and makes 0.0 and -0.0 compare unequal, because
            // their bit patterns differ.
            if (Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i)) != Float.floatToIntBits(
                    dstBlock.readFloat(dstBlockAddr + i))) {
                // Returns at the first differing element, so later elements are not read.
                return false;
            }
        }
        return true;
    }

    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        // Only the float form of apply is carried out; the int, long and double forms throw as
        // soon as they are called, before any argument is read.
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this
                        .getClass()
                        .getName());
    }

    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this
                        .getClass()
                        .getName());
    }

    @Override
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + this
                        .getClass()
                        .getName());
    }

    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // Unlike the arithmetic methods, a failed check here does not retry in place; it hands the
        // whole call to slowApplyAsFloat, which starts again with a fresh range check and fresh
        // snapshots of both vectors.
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            slowApplyAsFloat(source, destination, operator);
            return;
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            // Reached when the source passed but the destination did not; the source snapshot
            // taken above is dropped and slowApplyAsFloat reads it again.
            slowApplyAsFloat(source, destination, operator);
            return;
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            // Each element is handled by applyOperation, so this fast path and the slow path apply
            // the operator in exactly the same way.
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
        }
    }

    /**
     * Retry path for applyAsFloat: uses the same loop-until-valid snapshot of both vectors as the
     * arithmetic methods, then runs the same element loop. It is protected, so a subclass may
     * replace how the retry is done.
     */
    protected void slowApplyAsFloat(IVector source,
                                    IVector destination,
                                    FloatBinaryOperator operator) {
        IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        IBlockVector<BufferFloatVectorBlock> dst =
                (IBlockVector<BufferFloatVectorBlock>) destination;

        int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            do {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
            } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
        }

        BufferFloatVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            do {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
            } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
        }

        int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

        for (int i = 0; i < srcLen; i++) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
        }
    }

    /**
     * Reads the destination element first and passes it as the operator's left operand, with the
     * source element on the right, then writes the result back over that destination element. With
     * operator (a, b) -> a * b, a destination value of 2 and a source value of 3 store 6. Being
     * static, it uses only its arguments.
     */
    protected static void applyOperation(int i,
                                         FloatBinaryOperator operator,
                                         ArrayFloatVector srcBlock,
                                         int srcBlockAddr,
                                         BufferFloatVectorBlock dstBlock,
                                         int dstBlockAddr) {
        dstBlock.writeFloat(
                dstBlockAddr + i,
                operator.applyAsFloat(
                        dstBlock.readFloat(dstBlockAddr + i),
                        srcBlock.readFloat(srcBlockAddr + i)
                )
        );
    }

}
