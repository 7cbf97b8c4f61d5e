/*
 * Adds, subtracts or copies the elements of an int vector into a long vector, or combines each
 * pair with a caller-supplied long operator, working on raw memory through UNSAFE. Each operation
 * follows the same steps. It takes a fence, casts both vectors to block vectors and bounds the
 * destination by the source length. It then reads a block and position pair for each vector that
 * passes validateBlock and turns that pair into an address. An unrolled loop of four elements runs
 * first and a tail loop finishes the rest. The fence is released in a finally block, so it is
 * freed even when a cast or bounds check throws.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding whose source elements are 4-byte ints and whose destination elements are 8-byte longs,
 * so the destination address always advances twice as fast as the source address.
 */
public class DirectIntegerToDirectLongVectorBinding extends AVectorBinding{

    /**
     * Computes dst[i] = dst[i] + src[i] for each source index. The int is widened to long before
     * the add, so 3_000_000_000 plus an int of 2_000_000_000 gives 5_000_000_000 with no int
     * overflow; only a long overflow would wrap.
     */
    @Override
    public void plus(IVector source, IVector destination) {
        // The fence is held for the whole read-modify-write pass; a null fence means there is
        // nothing to release in the finally block.
        Object fence = acquireFence();
        try {
            // The generic casts are unchecked. A vector that is not an IBlockVector fails here
            // with ClassCastException, while a block of the wrong type fails only when getBlock()
            // is assigned to the typed local below.
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            // Only the source length drives the loops, so destination elements past srcLen are
            // never read or written.
            int srcLen = src.size();
            // Bounds the destination against the source length before any raw memory is touched.
            dst.checkIndex(0, srcLen);

            // The plain getters are tried first. If that block and position pair fails
            // validateBlock, the loop keeps re-reading both through the volatile getters until a
            // pair passes. It has no other exit, so the call busy-waits for as long as the vector
            // stays invalid.
            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            // Same validation for the destination, done after the source pair has been settled.
            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }

            // Turns each block and position into an absolute address; the last argument is 2 for
            // the int source and 3 for the long destination, matching the 4-byte and 8-byte
            // strides used below.
            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    // maxPos is the source address where the elements end; maxUnroll bounds the
                    // 16-byte groups the unrolled loop may take, leaving any leftover elements to
                    // the tail loop.
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            // Each pass handles four elements: source offsets 0, 4, 8, 12 pair with destination
            // offsets 0, 8, 16, 24. With ten ints and maxUnroll at the end of the last full group,
            // two passes cover eight elements and the tail loop does the last two.
            while (srcPos < maxUnroll)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + UNSAFE.getInt(srcPos));
                        UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + UNSAFE.getInt(srcPos + 4));
                        UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + UNSAFE.getInt(srcPos + 8));
                        UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + UNSAFE.getInt(srcPos + 12));
                        srcPos += 16;
                        dstPos += 32;
            }
            // Tail loop, one element per pass, until the source address reaches maxPos.
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + UNSAFE.getInt(srcPos));
                        srcPos += 4;
                        dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the positive part of each source element to the destination.
     */
    @Override
    public void plusPositiveValues(IVector source, IVector destination) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }

            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                // Math.max(0, v) clamps negatives to zero: a source 5 adds 5, a source -3 adds 0,
                // leaving the destination unchanged.
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0, UNSAFE.getInt(srcPos)));
                        UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + Math.max(0, UNSAFE.getInt(srcPos + 4)));
                        UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + Math.max(0, UNSAFE.getInt(srcPos + 8)));
                        UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + Math.max(0, UNSAFE.getInt(srcPos + 12)));
                        srcPos += 16;
                        dstPos += 32;
            }
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0, UNSAFE.getInt(srcPos)));
                        srcPos += 4;
                        dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Adds only the negative part of each source element to the destination.
     */
    @Override
    public void plusNegativeValues(IVector source, IVector destination) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }

            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                // Math.min(0, v) keeps negatives and zeroes positives: a source -3 adds -3, so 10
                // becomes 7, while a source 5 adds 0.
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0, UNSAFE.getInt(srcPos)));
                        UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) + Math.min(0, UNSAFE.getInt(srcPos + 4)));
                        UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) + Math.min(0, UNSAFE.getInt(srcPos + 8)));
                        UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) + Math.min(0, UNSAFE.getInt(srcPos + 12)));
                        srcPos += 16;
                        dstPos += 32;
            }
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0, UNSAFE.getInt(srcPos)));
                        srcPos += 4;
                        dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Computes dst[i] = dst[i] - src[i], with the int widened before the subtraction.
     */
    @Override
    public void minus(IVector source, IVector destination) {
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }

            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                // A negative source raises the destination: 10 minus -4 gives 14.
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - UNSAFE.getInt(srcPos));
                        UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - UNSAFE.getInt(srcPos + 4));
                        UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - UNSAFE.getInt(srcPos + 8));
                        UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - UNSAFE.getInt(srcPos + 12));
                        srcPos += 16;
                        dstPos += 32;
            }
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - UNSAFE.getInt(srcPos));
                        srcPos += 4;
                        dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the positive part of each source element.
     */
    @Override
    public void minusPositiveValues(IVector source, IVector destination){
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }

            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                // A source 5 lowers 10 to 5, while a source -3 is clamped to 0 and leaves the
                // destination at 10.
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0, UNSAFE.getInt(srcPos)));
                        UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - Math.max(0, UNSAFE.getInt(srcPos + 4)));
                        UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - Math.max(0, UNSAFE.getInt(srcPos + 8)));
                        UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - Math.max(0, UNSAFE.getInt(srcPos + 12)));
                        srcPos += 16;
                        dstPos += 32;
            }
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0, UNSAFE.getInt(srcPos)));
                        srcPos += 4;
                        dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Subtracts only the negative part of each source element, which can only increase the
     * destination.
     */
    @Override
    public void minusNegativeValues(IVector source, IVector destination){
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }

            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                // Math.min(0, v) keeps only negatives: a source -3 subtracts -3, so 10 becomes 13,
                // while a source 5 subtracts 0.
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0, UNSAFE.getInt(srcPos)));
                        UNSAFE.putLong(dstPos + 8, UNSAFE.getLong(dstPos + 8) - Math.min(0, UNSAFE.getInt(srcPos + 4)));
                        UNSAFE.putLong(dstPos + 16, UNSAFE.getLong(dstPos + 16) - Math.min(0, UNSAFE.getInt(srcPos + 8)));
                        UNSAFE.putLong(dstPos + 24, UNSAFE.getLong(dstPos + 24) - Math.min(0, UNSAFE.getInt(srcPos + 12)));
                        srcPos += 16;
                        dstPos += 32;
            }
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0, UNSAFE.getInt(srcPos)));
                        srcPos += 4;
                        dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Overwrites each of the first srcLen destination elements with the widened source element;
     * the old destination values are never read.
     */
    @Override
    public void copyFrom(IVector source, IVector destination){
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
                }
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
                }
            }
            long srcPos = getPos(srcBlock, srcPostion, 2);
            long dstPos = getPos(dstBlock, dstPostion, 3);
            long maxPos = getMaxPos(srcPos, srcLen, 2);
            long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                // getInt returns an int that Java sign-extends into the long put: an int -1
                // becomes -1L, and 2_147_483_647 stays 2_147_483_647.
                UNSAFE.putLong(dstPos, UNSAFE.getInt(srcPos));
                UNSAFE.putLong(dstPos + 8, UNSAFE.getInt(srcPos + 4));
                UNSAFE.putLong(dstPos + 16, UNSAFE.getInt(srcPos + 8));
                UNSAFE.putLong(dstPos + 24, UNSAFE.getInt(srcPos + 12));
                srcPos += 16;
                dstPos += 32;
            }
            while (srcPos < maxPos)
            {
                UNSAFE.putLong(dstPos, UNSAFE.getInt(srcPos));
                srcPos += 4;
                dstPos += 8;
            }
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Returns false for every pair of vectors, without reading either one.
     */
    @Override
    public boolean equals(IVector source, IVector destination) {
        return false;
    }

    /**
     * Rejects int, double and float operators for this pairing; only the long operator form is
     * handled.
     */
    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Same pass as the fixed operations, but each element goes through the operator via
     * applyOperation.
     */
    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {

        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            // Unlike the other methods, a failing source pair does not spin here. It hands the
            // whole call to slowApplyAsLong and returns, skipping everything below.
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                slowApplyAsLong(source, destination, operator);
                return;
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            // Same hand-off when the destination pair fails. Nothing has been written yet, so
            // slowApplyAsLong starts from the first element.
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                slowApplyAsLong(source, destination, operator);
                return;
            }

            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                applyOperation(operator, srcPos, dstPos);
                        applyOperation(operator, srcPos + 4, dstPos + 8);
                        applyOperation(operator, srcPos + 8, dstPos + 16);
                        applyOperation(operator, srcPos + 12, dstPos + 24);
                        srcPos += 16;
                        dstPos += 32;
            }
            // The tail is skipped when maxPos equals maxUnroll, meaning the unrolled loop already
            // reached the end.
            if (maxPos != maxUnroll)
                doRemains(operator, srcPos, dstPos, maxPos);
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Unsupported for this binding; it always throws.
     */
    @Override
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Unsupported for this binding; it always throws.
     */
    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
    }

    /**
     * Apply the {@link LongBinaryOperator long binary operator} element by element (one by one)
     * 
     * @param source the source vector
     * @param destination the destination vector
     * @param operator the operation to perform
     */
    protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        // Takes its own fence even when reached from applyAsLong, which still holds one. Both are
        // released, inner first, as each finally block runs.
        Object fence = acquireFence();
        try {
            IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>)source;
            IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>)destination;

            int srcLen = src.size();
            dst.checkIndex(0, srcLen);

            DirectIntegerVectorBlock srcBlock = src.getBlock();
            long srcPostion = src.getPosition();
            if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
                // Empty-bodied spin. Both the block and the position are reloaded through the
                // volatile getters on every test until validateBlock accepts them.
                while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile()))
                    ;
            }

            DirectLongVectorBlock dstBlock = dst.getBlock();
            long dstPostion = dst.getPosition();
            if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
                while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile()))
                    ;
            }

            // Once a valid pair is found, the address setup and four-element unrolling are the
            // same as in applyAsLong.
            long srcPos = getPos(srcBlock, srcPostion, 2);
                    long dstPos = getPos(dstBlock, dstPostion, 3);
                    long maxPos = getMaxPos(srcPos, srcLen, 2);
                    long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

            while (srcPos < maxUnroll)
            {
                applyOperation(operator, srcPos, dstPos);
                        applyOperation(operator, srcPos + 4, dstPos + 8);
                        applyOperation(operator, srcPos + 8, dstPos + 16);
                        applyOperation(operator, srcPos + 12, dstPos + 24);
                        srcPos += 16;
                        dstPos += 32;
            }
            // Leftover elements after the unrolled passes go to doRemains, one at a time.
            if (maxPos != maxUnroll)
                doRemains(operator, srcPos, dstPos, maxPos);
        }
        finally {
            if(fence!=null){
                releaseFence(fence);
            }
        }
    }

    /**
     * Apply an operation using the {@link LongBinaryOperator long binary operator}
     *
     * @param operator the long operator to use
     * @param srcPos source position
     * @param dstPos destination position
     */
    protected static void applyOperation(LongBinaryOperator operator, long srcPos, long dstPos) {
        // The destination value is the operator's left operand and the source int, widened to
        // long, is the right one. With (a, b) -> a * b, a destination 3 and a source 4 store 12.
        UNSAFE.putLong(dstPos, operator.applyAsLong(UNSAFE.getLong(dstPos), UNSAFE.getInt(srcPos)));
    }

    /**
     * Apply the remaining operation
     * @param operator the long operator to use
     * @param srcPos source position
     * @param dstPos destination position
     * @param maxPos the max position for the source position
     */
    protected static void doRemains(LongBinaryOperator operator, long srcPos, long dstPos, long maxPos) {
        // Advances the source by 4 and the destination by 8 per element. If srcPos already equals
        // or exceeds maxPos, nothing is written.
        while (srcPos < maxPos) {
            applyOperation(operator, srcPos, dstPos);
            srcPos += 4;
            dstPos += 8;
        }

    }
}
