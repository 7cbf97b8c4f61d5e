/*
 * Performs element-wise arithmetic from a vector whose blocks are read as floats into a vector
 * whose doubles are read and written at raw addresses through UNSAFE. Each operation follows the
 * same path. It takes a fence from the base class and casts both arguments to block vectors. It
 * checks the destination against the source length and obtains a block and position for each side
 * that pass ABlockVector.validateBlock. It then walks the destination eight bytes at a time, four
 * doubles per unrolled step and one per step for the tail. Each source float is widened to double
 * before it is combined with the current destination value, and the fence is released in a finally
 * block only when it is non-null.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The shift 3 passed to getPos, getMaxPos and getMaxUnroll agrees with the 8-byte step each loop
 * takes per double (1 << 3 = 8), and the 32 passed to getMaxUnroll is four such steps, the stride
 * of one unrolled iteration.
 */
public class BufferFloatToDirectDoubleVectorBinding extends AVectorBinding {
    /**
     * Adds each source float, widened to double, to the destination element at the same index, so
     * dst[k] becomes dst[k] + src[k] for k from 0 to srcLen - 1; a destination of 1.5 and a source
     * of 2.25f give 3.75.
     */
    @Override
    public void plus(IVector source, IVector destination) {
        // The fence is taken before any vector is touched and given back in the finally block, so
        // an exception from a cast, checkIndex or a read still releases it.
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            // The destination is checked from index 0 for srcLen elements before any read or
            // write, since the loops below write exactly srcLen doubles through UNSAFE, which does
            // no bounds checking of its own.
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            // The plain getBlock/getPosition reads are tried first; only if that pair fails
            // validation are the volatile versions re-read, over and over until a pair validates,
            // so the call spins for as long as the pair stays invalid.
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            // The destination is settled only after the source, and the source pair is not
            // validated again while this loop waits.
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            // The source is addressed by element: element k is read with readFloat(srcBlockAddr +
            // k), while the destination is addressed by byte.
            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            // The loops write every 8-byte slot from dstPos up to, but not including, maxPos.
            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Aggregate values into the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            // i counts source elements and dstPos counts destination bytes; they advance together,
            // 4 elements per 32 bytes and 1 per 8, which keeps source element i paired with the
            // destination double of the same index. For srcLen 10, if maxUnroll lies 64 bytes past
            // the start, two unrolled passes cover i = 0..7 and the tail covers 8 and 9.
            int i = 0;
            while (dstPos < maxUnroll) {
                // Each slot is read, combined and written back, so the destination's prior
                // contents are part of the result; the float is widened to double before the
                // addition.
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
                UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) + srcBlock.readFloat(srcBlockAddr + i + 1));
                UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + srcBlock.readFloat(srcBlockAddr + i + 2));
                UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + srcBlock.readFloat(srcBlockAddr + i + 3));
                dstPos += 32L;
                i += 4;
            }

            // Finishes whatever the unrolled loop left, one double per pass; when maxUnroll does
            // not lie past dstPos, as can happen for fewer than four elements, this loop alone
            // does all the work.
            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each source value: Math.max(0.0F, x) turns a negative float
     * into 0, so a destination of 5.0 stays 5.0 for a source of -3f and becomes 7.0 for 2f; a NaN
     * source still reaches the sum, since Math.max returns NaN.
     */
    @Override
    public void plusPositiveValues(IVector source, IVector destination) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            // Same validation and retry as in plus; the two sides are settled one after the other.
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Aggregate values into the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // Math.max is taken in float, and the result is widened to double only for the
                // addition.
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
                UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
                UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
                dstPos += 32L;
                i += 4;
            }

            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part of each source value through Math.min(0.0F, x): a destination of
     * 5.0 becomes 2.0 for a source of -3f and stays 5.0 for 2f.
     */
    @Override
    public void plusNegativeValues(IVector source, IVector destination) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Aggregate values into the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // Positive floats contribute 0 here, so the slot is rewritten with an unchanged
                // value.
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
                UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
                UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
                dstPos += 32L;
                i += 4;
            }

            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts each widened source float from the destination element at the same index: 5.0 with
     * a source of 2f becomes 3.0, and with -2f becomes 7.0.
     */
    @Override
    public void minus(IVector source, IVector destination) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Subtract values from the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // The destination is the left operand, so the result is dst - src, not src - dst.
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
                UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) - srcBlock.readFloat(srcBlockAddr + i + 1));
                UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - srcBlock.readFloat(srcBlockAddr + i + 2));
                UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - srcBlock.readFloat(srcBlockAddr + i + 3));
                dstPos += 32L;
                i += 4;
            }

            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the positive part of each source value: 5.0 becomes 3.0 for a source of 2f
     * and stays 5.0 for -3f, because Math.max(0.0F, -3f) is 0.
     */
    @Override
    public void minusPositiveValues(IVector source, IVector destination) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Subtract values from the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // A result of 0 for a negative source still costs a read and a write of the slot.
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
                UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
                UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
                dstPos += 32L;
                i += 4;
            }

            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts Math.min(0.0F, x), so a negative source raises the destination by its magnitude:
     * 5.0 with -3f becomes 5.0 - (-3.0) = 8.0, while 2f leaves 5.0 unchanged.
     */
    @Override
    public void minusNegativeValues(IVector source, IVector destination) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Subtract values from the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // Subtracting the non-positive minimum has the same effect as adding the negative
                // value's magnitude.
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
                UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
                UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
                dstPos += 32L;
                i += 4;
            }

            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites each destination element with the widened source float, without reading the old
     * value; 2.5f becomes exactly 2.5, while 0.1f becomes 0.10000000149011612, the exact double
     * value of that float.
     */
    @Override
    public void copyFrom(IVector source, IVector destination) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Copy values into the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // No getDouble call here, unlike the arithmetic variants, so the destination's
                // previous contents play no part in the result.
                UNSAFE.putDouble(dstPos, srcBlock.readFloat(srcBlockAddr + i));
                UNSAFE.putDouble(dstPos + 8, srcBlock.readFloat(srcBlockAddr + i + 1));
                UNSAFE.putDouble(dstPos + 16, srcBlock.readFloat(srcBlockAddr + i + 2));
                UNSAFE.putDouble(dstPos + 24, srcBlock.readFloat(srcBlockAddr + i + 3));
                dstPos += 32L;
                i += 4;
            }

            while (dstPos < maxPos) {
                UNSAFE.putDouble(dstPos, srcBlock.readFloat(srcBlockAddr + i));
                dstPos += 8L;
                i += 1;
            }
        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Reports false for any pair of vectors, without reading either one.
     */
    @Override
    public boolean equals(IVector source, IVector destination) {
        return false;
    }

    /**
     * The message carries the runtime class name, so a subclass that inherits this method reports
     * its own name.
     */
    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Combines each destination double with the widened source float through the given operator.
     * Unlike the other operations it does not wait on an invalid block: if either plain read fails
     * validation it hands the whole call to slowApplyAsDouble and returns.
     */
    @Override
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block; fall back to the slow path if it is not valid */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                // Nothing has been written yet, so the slow path can start over from the two
                // vectors; the fence taken above stays held during that call and is released by
                // this method's finally block.
                slowApplyAsDouble(source, destination, operator);
                return;
            }

            /* Get destination vector value block; fall back to the slow path if it is not valid */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            // The source pair validated, but it is discarded here; slowApplyAsDouble reads both
            // sides again from the start.
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                slowApplyAsDouble(source, destination, operator);
                return;
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Apply the operator to the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                // Each call passes the current destination double as the operator's left operand
                // and the widened float as the right, so (a, b) -> a - b yields dst - src, and the
                // operator runs once per element in index order.
                applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
                applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8L);
                applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16L);
                applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24L);
                dstPos += 32L;
                i += 4;
            }

            // doRemains would return at once anyway when dstPos has reached maxPos; this test only
            // skips the call when the unrolled loop already covered every element.
            if (maxPos != maxUnroll) {
                doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
            }

        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Variant of {@link #applyAsDouble} that waits until both blocks are valid.
     */
    protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        // This fence is separate from any fence held by a caller, so when entered from
        // applyAsDouble two fences are held until this method's finally block releases its own.
        Object fence = acquireFence();

        try {

            /* Retrieve local variable (on stack) */
            IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
            IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

            /* Check both vectors are compatible and optimal preconditions to optimize code for the JVM */
            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            /* Get source vector value block */
            BufferFloatVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                // Once this loop exits, the source pair has passed validation, so the work below
                // always goes ahead instead of falling back again.
                do {
                    srcBlock = src.getBlockVolatile();
                    srcPostion = src.getPositionVolatile();
                } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
            }

            /* Get destination vector value block */
            DirectDoubleVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                do {
                    dstBlock = dst.getBlockVolatile();
                    dstPostion = dst.getPositionVolatile();
                } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
            }

            int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(dstPos, srcLen, 3);

            /* Apply the operator to the destination block, four per iteration, then the remainder. */
            long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);
            int i = 0;
            while (dstPos < maxUnroll) {
                applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
                applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8L);
                applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16L);
                applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24L);
                dstPos += 32L;
                i += 4;
            }

            if (maxPos != maxUnroll) {
                doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
            }

        } finally {
            if (fence != null) {
                releaseFence(fence);
            }
        }
    }

    /**
     * Writes operator(old, src[i]) back to the same address; i is an element index into the source
     * and dstPos a byte address already offset by the caller, so callers must advance them in
     * step, 1 element per 8 bytes.
     */
    protected static void applyOperation(int i, DoubleBinaryOperator operator, BufferFloatVectorBlock srcBlock, int srcBlockAddr, long dstPos) {
        UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos), srcBlock.readFloat(srcBlockAddr + i)));
    }

    /**
     * Works on its own copies of i and dstPos, so the caller's values are unchanged afterwards; it
     * handles one element per pass and does nothing when dstPos is already at or past maxPos.
     */
    protected static void doRemains(int i, DoubleBinaryOperator operator, BufferFloatVectorBlock srcBlock, int srcBlockAddr, long dstPos, long maxPos) {
        while (dstPos < maxPos) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            dstPos += 8L;
            i += 1;
        }
    }
}
