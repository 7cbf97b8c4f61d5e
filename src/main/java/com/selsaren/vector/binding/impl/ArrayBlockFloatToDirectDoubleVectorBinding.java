/*
 * Applies element-wise arithmetic from a block vector of float arrays onto a block vector of
 * off-heap doubles, always writing into the destination. Every operation follows the same path:
 * cast both arguments, check the destination range against the source size, then get a consistent
 * block and position pair for each side. Next it turns the destination into a raw start address
 * plus end and unroll limits, and walks both sides in step. A four-element unrolled loop is
 * followed by a one-element tail loop. Source floats are widened to double before they are
 * combined with the destination value read at the same address.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} implementation between a {@link com.selsaren.vector.direct.impl.DirectDoubleVector} (destination) and an {@link ArrayFloatVector} (source)
 *
 */
public class ArrayBlockFloatToDirectDoubleVectorBinding extends AVectorBinding {

    /**
     * Adds every source element to the destination element with the same index, so dst[k] becomes
     * dst[k] + src[k] for k from 0 to src.size() - 1.
     */
    @Override
    public void plus(final IVector source, final IVector destination) {
        // Only the IBlockVector part of these casts is checked at run time. A block of the wrong
        // element type surfaces later, as a ClassCastException at the getBlock assignment.
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        // The source size alone sets how many destination doubles are touched. Elements of a
        // longer destination past srcLen are left unchanged.
        final int srcLen = src.size();
        // This range check on the destination is the only bound applied before the raw-address
        // writes below, which do no checking of their own.
        dst.checkIndex(0, srcLen);

        // A plain read of block and position comes first. The volatile re-reads are used only when
        // the pair fails validation.
        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // The empty body is deliberate. The condition reassigns both srcBlock and srcPostion
            // on each pass and spins until validateBlock accepts the pair read together, so a
            // block is never combined with a position from another state.
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        // The destination goes through the same plain-read-then-spin sequence, independently of
        // the source.
        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        // Source reads are indexed as srcBlockAddr + i, so this base is computed once from the
        // validated position and stays fixed for the whole loop.
        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        // dstPos is a raw memory address, not an index. The same PRECISION value is passed to all
        // three helpers so the start, end and unroll limits agree.
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        // Each unrolled pass advances dstPos by 4 * Double.BYTES = 32 bytes, matching the 32 given
        // here. The tail loop covers whatever lies between maxUnroll and maxPos.
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        // i and dstPos move in lockstep, 4 elements and 32 bytes per pass, so source element
        // srcBlockAddr + i always pairs with the destination double at dstPos.
        while (dstPos < maxUnroll) {
            // The float is widened exactly to double before the addition. For example, 0.1F adds
            // 0.10000000149011612, not 0.1.
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
            UNSAFE.putDouble(dstPos + Double.BYTES, UNSAFE.getDouble(dstPos + Double.BYTES) + srcBlock.readFloat(srcBlockAddr + i + 1));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, UNSAFE.getDouble(dstPos + 2 * Double.BYTES) + srcBlock.readFloat(srcBlockAddr + i + 2));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, UNSAFE.getDouble(dstPos + 3 * Double.BYTES) + srcBlock.readFloat(srcBlockAddr + i + 3));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        // Handles the elements left after the last full group of four. If the unrolled loop stops
        // at i = 8 with srcLen = 10, this loop runs twice, for i = 8 and i = 9, advancing
        // Double.BYTES each time.
        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
            dstPos += Double.BYTES;
            i += 1;
        }
    }

    /**
     * Adds only the positive part of each source element. Negative values contribute zero, so the
     * destination can only grow or stay the same.
     */
    @Override
    public void plusPositiveValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Math.max(0.0F, x) clamps negatives. With dst 5.0, src -2.0 leaves 5.0 and src 3.0
            // gives 8.0. A NaN source passes through Math.max and makes the destination NaN.
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + Double.BYTES, UNSAFE.getDouble(dstPos + Double.BYTES) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, UNSAFE.getDouble(dstPos + 2 * Double.BYTES) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, UNSAFE.getDouble(dstPos + 3 * Double.BYTES) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            dstPos += Double.BYTES;
            i += 1;
        }
    }

    /**
     * Adds only the negative part of each source element. Positive values contribute zero, so the
     * destination can only shrink or stay the same.
     */
    @Override
    public void plusNegativeValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Math.min(0.0F, x) keeps negatives only. With dst 5.0, src 3.0 leaves 5.0 and src
            // -2.0 gives 3.0.
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + Double.BYTES, UNSAFE.getDouble(dstPos + Double.BYTES) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, UNSAFE.getDouble(dstPos + 2 * Double.BYTES) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, UNSAFE.getDouble(dstPos + 3 * Double.BYTES) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            dstPos += Double.BYTES;
            // The tail here uses i++ where the sibling methods use i += 1. Both advance one
            // element per Double.BYTES step.
            i++;
        }
    }

    /**
     * Subtracts every source element from the destination element with the same index, so dst[k]
     * becomes dst[k] - src[k].
     */
    @Override
    public void minus(final IVector source, final IVector destination) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Subtraction is destination minus source, in that order. With dst 5.0 and src 2.0 the
            // result is 3.0.
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
            UNSAFE.putDouble(dstPos + Double.BYTES, UNSAFE.getDouble(dstPos + Double.BYTES) - srcBlock.readFloat(srcBlockAddr + i + 1));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, UNSAFE.getDouble(dstPos + 2 * Double.BYTES) - srcBlock.readFloat(srcBlockAddr + i + 2));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, UNSAFE.getDouble(dstPos + 3 * Double.BYTES) - srcBlock.readFloat(srcBlockAddr + i + 3));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
            dstPos += Double.BYTES;
            i += 1;
        }
    }

    /**
     * Subtracts only the positive part of each source element, so the destination can only shrink
     * or stay the same.
     */
    @Override
    public void minusPositiveValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // With dst 5.0, src 2.0 gives 3.0, while src -2.0 is clamped to 0 and leaves 5.0.
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + Double.BYTES, UNSAFE.getDouble(dstPos + Double.BYTES) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, UNSAFE.getDouble(dstPos + 2 * Double.BYTES) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, UNSAFE.getDouble(dstPos + 3 * Double.BYTES) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            dstPos += Double.BYTES;
            i += 1;
        }
    }

    /**
     * Subtracts only the negative part of each source element, which raises the destination by the
     * magnitude of each negative value.
     */
    @Override
    public void minusNegativeValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Subtracting a clamped negative adds its magnitude. With dst 5.0, src -2.0 gives 7.0
            // and src 3.0 leaves 5.0.
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + Double.BYTES, UNSAFE.getDouble(dstPos + Double.BYTES) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, UNSAFE.getDouble(dstPos + 2 * Double.BYTES) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, UNSAFE.getDouble(dstPos + 3 * Double.BYTES) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i + 3)));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, srcBlock.readFloat(srcBlockAddr + i)));
            dstPos += Double.BYTES;
            i++;
        }
    }

    /**
     * Overwrites the first src.size() destination doubles with the widened source floats, leaving
     * any later destination elements untouched.
     */
    @Override
    public void copyFrom(final IVector source, final IVector destination) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // Value on Start site pointing to the Block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // Value on Start site pointing to the Block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);
        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Unlike the arithmetic methods, the old destination value is never read here; it is
            // written over directly.
            UNSAFE.putDouble(dstPos, srcBlock.readFloat(srcBlockAddr + i));
            UNSAFE.putDouble(dstPos + Double.BYTES, srcBlock.readFloat(srcBlockAddr + i + 1));
            UNSAFE.putDouble(dstPos + 2 * Double.BYTES, srcBlock.readFloat(srcBlockAddr + i + 2));
            UNSAFE.putDouble(dstPos + 3 * Double.BYTES, srcBlock.readFloat(srcBlockAddr + i + 3));
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, srcBlock.readFloat(srcBlockAddr + i));
            dstPos += Double.BYTES;
            i += 1;
        }
    }

    /**
     * Reports false for every pair without reading either vector.
     */
    @Override
    public boolean equals(final IVector source, final IVector destination) {
        // No optimization possible
        return false;
    }

    /**
     * Only the double-valued operator is implemented. This one, like the long and float variants,
     * throws UnsupportedOperationException naming the concrete class.
     */
    @Override
    public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    @Override
    public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Replaces each destination element with operator.applyAsDouble(dst[k], src[k]), with the
     * destination value as the left operand and the widened source float as the right.
     */
    @Override
    public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // Value on Start site pointing to the Block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // This method does not spin on an invalid pair. It hands the whole operation to
            // slowApplyAsDouble, which repeats the checks and waits for a valid pair.
            slowApplyAsDouble(source, destination, operator);
            return;
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // Value on Start site pointing to the Block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            // The destination gets the same fallback. Work is only ever started here when both
            // plain reads validate, so no element is applied twice.
            slowApplyAsDouble(source, destination, operator);
            return;
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);

        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        while (dstPos < maxUnroll) {
            // Each call reads, combines and writes one destination double. The four calls cover
            // consecutive elements at 8-byte address steps.
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + Double.BYTES);
            applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 2 * Double.BYTES);
            applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 3 * Double.BYTES);
            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        // When the unroll limit already equals the end, no elements remain and the helper call is
        // skipped. Otherwise doRemains finishes from the current i and dstPos.
        if (maxPos != maxUnroll) {
            doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
        }

    }

    @Override
    public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
        throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
    }

    /**
     * Does the same work as applyAsDouble but uses the spin-until-valid reads for both vectors. It
     * is reached only from the fallbacks in applyAsDouble, which return right after calling it.
     */
    protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
        final IBlockVector<ArrayFloatVector> src = (IBlockVector<ArrayFloatVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
        final int srcLen = src.size();
        dst.checkIndex(0, srcLen);

        ArrayFloatVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // srcBlock and srcPostion are updated together in the loop condition. The loop exits
            // only with a pair that validateBlock accepts.
            while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // value on start site pointing to the block
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Array Offset
        final int PRECISION = 3;
        long dstPos = getPos(dstBlock, dstPostion, PRECISION);

        final long maxPos = getMaxPos(dstPos, srcLen, PRECISION);
        // Compute MaxUnroll without bound check
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, PRECISION, 32);
        int i = 0;
        // This is the same four-element pass as the fast path, so both routes give identical
        // results for a given operator and inputs.
        while (dstPos < maxUnroll) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + Double.BYTES);
            applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 2 * Double.BYTES);
            applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 3 * Double.BYTES);

            dstPos += 4 * Double.BYTES;
            i += 4;
        }

        // This skips the tail call when nothing remains past the unrolled section.
        if (maxPos != maxUnroll) {
            doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
        }

    }

    /**
     * Applies the operator to one element. It reads the current double at dstPos, reads source
     * element srcBlockAddr + i as a float widened to double, and stores the operator result back
     * at dstPos.
     */
    protected static void applyOperation(int i, DoubleBinaryOperator operator, ArrayFloatVector srcBlock, final int srcBlockAddr, final long dstPos) {
        UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos), srcBlock.readFloat(srcBlockAddr + i)));
    }

    /**
     * Takes i and dstPos by value, continuing from where the unrolled loop stopped. It does not
     * report how far it got, so callers must not rely on their own copies after calling it.
     */
    protected static void doRemains(int i, DoubleBinaryOperator operator, ArrayFloatVector srcBlock, final int srcBlockAddr, long dstPos,
            final long maxPos) {
        // Advances one element and Double.BYTES per pass until maxPos. Starting at or past maxPos
        // does nothing.
        while (dstPos < maxPos) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            dstPos += Double.BYTES;
            i++;
        }
    }

}
