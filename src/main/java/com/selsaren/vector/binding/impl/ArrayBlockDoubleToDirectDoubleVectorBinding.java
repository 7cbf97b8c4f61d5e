/*
 * Applies element-wise operations from a block vector backed by ArrayDoubleVector to a block
 * vector backed by DirectDoubleVectorBlock, whose elements are reached through raw UNSAFE
 * addresses. Each operation casts both arguments and checks the destination bound once. It then
 * reads each side's block and position; if validateBlock rejects that plain read, it re-reads
 * through the volatile getters until validateBlock accepts. Next it turns the destination into a
 * byte address that moves 8 bytes per element, while the source is indexed from getBlockPosition
 * plus a running counter. The work runs in an unrolled loop of four elements per pass, then a
 * single-element tail loop. equals compares bit patterns without unrolling, applyAsDouble falls
 * back to slowApplyAsDouble when its first read is rejected, and the int, long and float operator
 * variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding between {@link ArrayDoubleVector}, as source, and {@link DirectDoubleVectorBlock}, as
 * destination.
 *
 */
public class ArrayBlockDoubleToDirectDoubleVectorBinding extends AVectorBinding {


    /**
     * Adds each source element to the matching destination element in place, dst[k] = dst[k] +
     * src[k]. Example: dst {1.5, 2.0} and src {0.5, -3.0} leave dst {2.0, -1.0}.
     */
    @Override
    public void plus(final IVector source, final IVector destination) {
        // The casts check only the IBlockVector interface at run time. The block type argument is
        // erased, so a block of the wrong type fails with ClassCastException only when getBlock's
        // result is assigned below.
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        // srcLen is the element count given to the bound check and to the loop limits below.
        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        // The first read uses the plain getters. validateBlock decides whether this block and
        // position pair can be used as read.
        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            // On rejection, both values are re-read together through the volatile getters. The
            // loop only exits once validateBlock accepts a pair, and it has no retry limit or
            // timeout.
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        // The destination pair goes through the same read-then-retry steps, separately from the
        // source. The two pairs are not validated as one snapshot.
        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        // srcBlockAddr is an int offset into the source block, computed once from the accepted
        // position. Element k of this vector is read at srcBlockAddr + k.
        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        // in = 3 is the shift for the 8-byte double size. getPos turns the destination block and
        // position into the raw address that UNSAFE reads and writes, so every later destination
        // step is in bytes. equals shows the same scaling directly as srcLen << 3.
        long dstPos = getPos(dstBlock, dstPostion, in);
        // maxPos bounds the single-step loop and maxUnroll bounds the four-wide loop, whose stride
        // is the 32 passed here (4 doubles of 8 bytes). Example: srcLen 10 spans 80 bytes. If
        // maxUnroll marks the end of the last whole 32-byte group, the unrolled loop runs twice (i
        // 0..7) and the tail handles i 8 and 9.
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        // i counts elements on the source side while dstPos counts bytes on the destination side.
        // They must advance together: 4 and 32 per unrolled pass, 1 and 8 per tail step.
        int i = 0;

        // Each pass does four read-add-write steps, at byte offsets 0, 8, 16 and 24 and source
        // indexes i to i + 3. No bound is checked here, so the single checkIndex call above must
        // cover the whole range.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcBlock.readDouble(srcBlockAddr + i));
            UNSAFE.putDouble(dstPos + 8,
                    UNSAFE.getDouble(dstPos + 8) + srcBlock.readDouble(srcBlockAddr + i + 1));
            UNSAFE.putDouble(dstPos + 16,
                    UNSAFE.getDouble(dstPos + 16) + srcBlock.readDouble(srcBlockAddr + i + 2));
            UNSAFE.putDouble(dstPos + 24,
                    UNSAFE.getDouble(dstPos + 24) + srcBlock.readDouble(srcBlockAddr + i + 3));
            dstPos += 32;
            i += 4;
        }

        // The tail loop finishes what the unrolled loop left, one element at a time. If the
        // unrolled loop already reached maxPos, it does nothing.
        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + srcBlock.readDouble(srcBlockAddr + i));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Like plus, but each source value first goes through Math.max(0.0, x), so only positive
     * values raise the destination. Example: dst 5.0 stays 5.0 with src -2.0 and becomes 8.0 with
     * src 3.0. A NaN source value passes through Math.max and makes the destination NaN.
     */
    @Override
    public void plusPositiveValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        // The bound check, block reads and address setup repeat the steps in plus. The same
        // sequence is copied into each operation of this class, so a change to it must be applied
        // to each copy.
        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // Clamping applies to the source value only, before the add. The destination's current
        // value is used as read.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) + Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + 8,
                    UNSAFE.getDouble(dstPos + 8) + Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 16,
                    UNSAFE.getDouble(dstPos + 16) + Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 24,
                    UNSAFE.getDouble(dstPos + 24) + Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i + 3)));
            dstPos += 32;
            i += 4;
        }

        // Same clamped add for the elements left after the last full group of four.
        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) + Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i)));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Mirror of plusPositiveValues using Math.min(0.0, x), so only negative source values change
     * the destination, lowering it. Example: dst 5.0 becomes 3.0 with src -2.0 and stays 5.0 with
     * src 4.0.
     */
    @Override
    public void plusNegativeValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        // The source block and position are resolved as in plus, spinning on the volatile getters
        // until validateBlock accepts them.
        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // Four clamped adds per pass, as in plusPositiveValues but with min in place of max.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) + Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + 8,
                    UNSAFE.getDouble(dstPos + 8) + Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 16,
                    UNSAFE.getDouble(dstPos + 16) + Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 24,
                    UNSAFE.getDouble(dstPos + 24) + Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i + 3)));
            dstPos += 32;
            i += 4;
        }

        // Clamped add for the tail elements, one per step.
        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) + Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i)));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Subtracts each source element from the matching destination element in place, dst[k] =
     * dst[k] - src[k]. Example: dst 4.0 and src 1.5 give 2.5.
     */
    @Override
    public void minus(final IVector source, final IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // The destination is the left operand in each subtraction. Swapping the operands would
        // flip the sign of every result.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcBlock.readDouble(srcBlockAddr + i));
            UNSAFE.putDouble(dstPos + 8,
                    UNSAFE.getDouble(dstPos + 8) - srcBlock.readDouble(srcBlockAddr + i + 1));
            UNSAFE.putDouble(dstPos + 16,
                    UNSAFE.getDouble(dstPos + 16) - srcBlock.readDouble(srcBlockAddr + i + 2));
            UNSAFE.putDouble(dstPos + 24,
                    UNSAFE.getDouble(dstPos + 24) - srcBlock.readDouble(srcBlockAddr + i + 3));
            dstPos += 32;
            i += 4;
        }

        // Tail subtraction for the elements the unrolled loop did not reach.
        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - srcBlock.readDouble(srcBlockAddr + i));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Subtracts only positive source values, computing dst - max(0, src). Example: dst 5.0 becomes
     * 2.0 with src 3.0 and stays 5.0 with src -3.0.
     */
    @Override
    public void minusPositiveValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // The clamp is inside the subtraction, so a negative source value turns into subtracting
        // 0.0.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) - Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + 8,
                    UNSAFE.getDouble(dstPos + 8) - Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 16,
                    UNSAFE.getDouble(dstPos + 16) - Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 24,
                    UNSAFE.getDouble(dstPos + 24) - Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i + 3)));
            dstPos += 32;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) - Math.max(0.0, srcBlock.readDouble(srcBlockAddr + i)));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Subtracts min(0, src), so only negative source values act, and because they are subtracted
     * they raise the destination. Example: dst 5.0 becomes 8.0 with src -3.0 and stays 5.0 with
     * src 2.0.
     */
    @Override
    public void minusNegativeValues(final IVector source, final IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // Subtracting a value clamped to at most 0.0 can only keep or increase each destination
        // element, NaN aside.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) - Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i)));
            UNSAFE.putDouble(dstPos + 8,
                    UNSAFE.getDouble(dstPos + 8) - Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i + 1)));
            UNSAFE.putDouble(dstPos + 16,
                    UNSAFE.getDouble(dstPos + 16) - Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i + 2)));
            UNSAFE.putDouble(dstPos + 24,
                    UNSAFE.getDouble(dstPos + 24) - Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i + 3)));
            dstPos += 32;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos,
                    UNSAFE.getDouble(dstPos) - Math.min(0.0, srcBlock.readDouble(srcBlockAddr + i)));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Overwrites destination elements with source elements without reading the destination.
     * Example: src {7.0, -1.0} turns dst into {7.0, -1.0} whatever it held before.
     */
    @Override
    public void copyFrom(final IVector source, final IVector destination) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // These are plain stores. Unlike the arithmetic operations, no UNSAFE.getDouble is needed,
        // so each element costs one source read and one raw write.
        while (dstPos < maxUnroll) {
            UNSAFE.putDouble(dstPos, srcBlock.readDouble(srcBlockAddr + i));
            UNSAFE.putDouble(dstPos + 8, srcBlock.readDouble(srcBlockAddr + i + 1));
            UNSAFE.putDouble(dstPos + 16, srcBlock.readDouble(srcBlockAddr + i + 2));
            UNSAFE.putDouble(dstPos + 24, srcBlock.readDouble(srcBlockAddr + i + 3));
            dstPos += 32;
            i += 4;
        }

        while (dstPos < maxPos) {
            UNSAFE.putDouble(dstPos, srcBlock.readDouble(srcBlockAddr + i));

            dstPos += 8;
            i++;
        }
    }


    /**
     * Compares the two vectors element by element by bit pattern and returns at the first
     * difference. Sizes are compared first, so vectors of different lengths are unequal without
     * touching any block. For equal sizes, the same bound check and block resolution as plus
     * follow.
     */
    @Override
    public boolean equals(final IVector source, final IVector destination) {
        if (source.size() != destination.size()) {
            return false;
        }


        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        // Unlike the other operations, the end address is computed here directly as srcLen
        // elements of 8 bytes each. Example: srcLen 10 starting at address A stops before A + 80.
        final long maxUnroll = (dstPos + ((long) srcLen << in));

        int i = 0;

        // There is no unrolling here, and the loop may stop early on the first mismatch.
        while (dstPos < maxUnroll) {
            // Comparing doubleToLongBits instead of using == makes NaN equal to NaN, because that
            // method maps every NaN to one canonical pattern. It also makes 0.0 unequal to -0.0,
            // whose bits differ in the sign.
            if (Double.doubleToLongBits(
                    srcBlock.readDouble(srcBlockAddr + i)) != Double.doubleToLongBits(UNSAFE.getDouble(dstPos))) {
                return false;
            }

            dstPos += 8;
            i++;
        }
        // Reaching here means all srcLen pairs matched bit for bit.
        return true;
    }


    /**
     * Only double operators are supported for this pair. This variant throws
     * UnsupportedOperationException naming the runtime class.
     */
    @Override
    public void applyAsInt(final IVector source, final IVector destination,
            final IntBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }


    /**
     * Long operators are rejected the same way.
     */
    @Override
    public void applyAsLong(final IVector source, final IVector destination,
            final LongBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }


    /**
     * Replaces each destination element with operator.applyAsDouble(destination value, source
     * value); the destination value is the first argument. Example: with (a, b) -> a * b, dst 3.0
     * and src 2.0 give 6.0.
     */
    @Override
    public void applyAsDouble(final IVector source, final IVector destination,
            final DoubleBinaryOperator operator) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        // Unlike the other operations, a rejected plain read does not spin here. The whole call
        // goes to slowApplyAsDouble, which starts over, repeats the bound check and re-reads both
        // vectors.
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            slowApplyAsDouble(source, destination, operator);
            return;
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        // This is reached only after the source read was accepted, yet the slow path still
        // re-reads the source as well.
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            slowApplyAsDouble(source, destination, operator);
            return;
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // Each pass hands four elements to applyOperation, which calls the operator once per
        // element in ascending index order.
        while (dstPos < maxUnroll) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8);
            applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16);
            applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24);
            dstPos += 32;
            i += 4;
        }

        // doRemains runs only when maxPos and maxUnroll differ. When they match, the unrolled loop
        // already covered the whole range.
        if (maxPos != maxUnroll) {
            doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
        }
    }


    /**
     * Float operators are rejected the same way as int and long.
     */
    @Override
    public void applyAsFloat(final IVector source, final IVector destination,
            final FloatBinaryOperator operator) {
        throw new UnsupportedOperationException(
                "This method is not implemented for this class " + getClass().getName());
    }


    /**
     * Fallback for applyAsDouble with the same traversal. It spins on the volatile getters until
     * validateBlock accepts each vector's block and position, as the other operations do. Being
     * protected, it can be overridden by a subclass without changing the fast path.
     */
    protected void slowApplyAsDouble(final IVector source, final IVector destination,
            final DoubleBinaryOperator operator) {
        final IBlockVector<ArrayDoubleVector> src = (IBlockVector<ArrayDoubleVector>) source;
        final IBlockVector<DirectDoubleVectorBlock> dst =
                (IBlockVector<DirectDoubleVectorBlock>) destination;


        final int srcLen = src.size();
        // Right place to check the bound to not have to check them in the loop
        dst.checkIndex(0, srcLen);

        ArrayDoubleVector srcBlock = src.getBlock();
        long srcPostion = src.getPosition();
        if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
            while (true) {
                srcBlock = src.getBlockVolatile();
                srcPostion = src.getPositionVolatile();
                if (ABlockVector.validateBlock(srcBlock, srcPostion)) {
                    break;
                }
            }
        }

        DirectDoubleVectorBlock dstBlock = dst.getBlock();
        long dstPostion = dst.getPosition();
        if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
            while (true) {
                dstBlock = dst.getBlockVolatile();
                dstPostion = dst.getPositionVolatile();
                if (ABlockVector.validateBlock(dstBlock, dstPostion)) {
                    break;
                }
            }
        }

        final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

        // Constants
        final int in = 3;

        long dstPos = getPos(dstBlock, dstPostion, in);
        final long maxPos = getMaxPos(dstPos, srcLen, in);
        final long maxUnroll = getMaxUnroll(dstPos, srcLen, in, 32);
        int i = 0;

        // From here on the work matches applyAsDouble exactly, through applyOperation and
        // doRemains.
        while (dstPos < maxUnroll) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8);
            applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16);
            applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24);
            dstPos += 32;
            i += 4;
        }

        if (maxPos != maxUnroll) {
            doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
        }
    }


    /**
     * Applies the operator to one element. It reads the destination double at raw address dstPos
     * and the source double at srcBlockAddr + i, then stores the result back at dstPos. It does no
     * bound check, so callers must keep dstPos and i in step and within the range checked by
     * checkIndex.
     */
    protected static void applyOperation(final int i, final DoubleBinaryOperator operator,
            final ArrayDoubleVector srcBlock, final int srcBlockAddr, final long dstPos) {
        UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos), srcBlock.readDouble(srcBlockAddr + i)));
    }


    /**
     * Single-step loop for the elements left after the unrolled passes. i and dstPos are
     * parameters, so advancing them here does not change the caller's copies. Example: starting at
     * i 8 with maxPos 16 bytes past dstPos, it processes i 8 and 9.
     */
    protected static void doRemains(int i, final DoubleBinaryOperator operator,
            final ArrayDoubleVector srcBlock, final int srcBlockAddr, long dstPos, final long maxPos) {
        while (dstPos < maxPos) {
            applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
            dstPos += 8;
            i++;
        }
    }

}
