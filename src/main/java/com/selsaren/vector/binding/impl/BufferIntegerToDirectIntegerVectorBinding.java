/*
 * Applies element-wise int arithmetic, copies, comparisons and caller-supplied int operators from
 * a buffer-backed integer vector into a direct-memory integer vector, writing results in place.
 * Each operation takes a fence, casts both vectors to block vectors, bounds-checks the destination
 * for the source length, gets a validated block and position for each side, then walks the
 * elements. Source elements are read from the buffer block by element index. Destination ints are
 * read and written by absolute address, four bytes apart, with a four-element unrolled loop and a
 * one-element tail. A non-null fence is released in finally, even when a loop throws.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding from a buffer integer vector (source) to a direct integer vector (destination).
 */
public class BufferIntegerToDirectIntegerVectorBinding extends AVectorBinding {

  /**
   * Adds each source element to the destination element at the same index, for as many elements as
   * the source's size(). Sums use Java int arithmetic and wrap on overflow, so 2147483647 plus 1
   * stores -2147483648.
   */
  @Override
  public void plus(final IVector source, final IVector destination) {
    // The fence is taken before any vector state is read and is released in the finally block
    // below. A null fence is allowed and is skipped on release.
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      // Bounds-checks the destination for the source's length before the raw writes, because the
      // loops below write srcLen ints from the destination's base address with no further checks.
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      // The plain read is tried first. Only when validateBlock rejects that pair does the loop
      // re-read block and position together through the volatile getters, repeating until
      // validateBlock accepts a pair.
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      // The destination is validated the same way, independently of the source.
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      // This is the source's base as an element index within its buffer block. readInt below takes
      // this base plus the loop counter i, so the source is addressed in elements while the
      // destination is addressed in bytes.
      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      // dstPos becomes the absolute address used by the UNSAFE reads and writes. The argument 2 is
      // the same shift that equals applies as srcLen << 2, which turns an element count into a
      // byte count for four-byte ints.
      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      // The unrolled loop runs while dstPos is below maxUnroll and handles four ints (16 bytes)
      // per pass. The tail loop then goes on from where it stopped up to maxPos, one int at a
      // time.
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      // i counts source elements and moves in step with dstPos: it gains 4 for every 16
      // destination bytes and 1 for every 4.
      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   +   srcBlock.readInt(srcBlockAddr   +   i));
        UNSAFE.putInt(dstPos+4, UNSAFE.getInt(dstPos+4)   +   srcBlock.readInt(srcBlockAddr   +   i + 1));
        UNSAFE.putInt(dstPos+8, UNSAFE.getInt(dstPos+8)   +   srcBlock.readInt(srcBlockAddr   +   i + 2));
        UNSAFE.putInt(dstPos+12, UNSAFE.getInt(dstPos+12)   +   srcBlock.readInt(srcBlockAddr   +   i + 3));
        dstPos += 16;
        i += 4;
      }

      // Finishes the elements left after the unrolled passes. With ten elements, if the unrolled
      // loop covered eight, this loop handles indices 8 and 9.
      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   +   srcBlock.readInt(srcBlockAddr   +   i));
        dstPos += 4;
        i++;
      }
    } finally {
      // The fence is released only when one was actually obtained.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Works like plus, but each source value passes through Math.max(0, v) first, so negative source
   * values add nothing. A destination of 5 with a source of -3 stays 5; with a source of 3 it
   * becomes 8.
   */
  @Override
  public void plusPositiveValues(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   +   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i)));
        UNSAFE.putInt(dstPos+4, UNSAFE.getInt(dstPos+4)   +   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i + 1)));
        UNSAFE.putInt(dstPos+8, UNSAFE.getInt(dstPos+8)   +   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i + 2)));
        UNSAFE.putInt(dstPos+12, UNSAFE.getInt(dstPos+12)   +   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i + 3)));
        dstPos += 16;
        i += 4;
      }

      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   +   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i)));
        dstPos += 4;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Keeps only the non-positive part of each source value through Math.min(0, v), so positive
   * values are ignored and negative values lower the destination. A destination of 5 with a source
   * of -3 becomes 2; with a source of 3 it stays 5.
   */
  @Override
  public void plusNegativeValues(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   +   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i)));
        UNSAFE.putInt(dstPos+4, UNSAFE.getInt(dstPos+4)   +   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i + 1)));
        UNSAFE.putInt(dstPos+8, UNSAFE.getInt(dstPos+8)   +   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i + 2)));
        UNSAFE.putInt(dstPos+12, UNSAFE.getInt(dstPos+12)   +   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i + 3)));
        dstPos += 16;
        i += 4;
      }

      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   +   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i)));
        dstPos += 4;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each source element from the destination element at the same index. int subtraction
   * wraps, so -2147483648 minus 1 stores 2147483647.
   */
  @Override
  public void minus(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   -   srcBlock.readInt(srcBlockAddr   +   i));
        UNSAFE.putInt(dstPos+4, UNSAFE.getInt(dstPos+4)   -   srcBlock.readInt(srcBlockAddr   +   i + 1));
        UNSAFE.putInt(dstPos+8, UNSAFE.getInt(dstPos+8)   -   srcBlock.readInt(srcBlockAddr   +   i + 2));
        UNSAFE.putInt(dstPos+12, UNSAFE.getInt(dstPos+12)   -   srcBlock.readInt(srcBlockAddr   +   i + 3));
        dstPos += 16;
        i += 4;
      }

      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   -   srcBlock.readInt(srcBlockAddr   +   i));
        dstPos += 4;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only positive source values; negative values clamp to 0 and leave the destination
   * unchanged. A destination of 5 with a source of 3 becomes 2; with a source of -3 it stays 5.
   */
  @Override
  public void minusPositiveValues(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   -   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i)));
        UNSAFE.putInt(dstPos+4, UNSAFE.getInt(dstPos+4)   -   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i + 1)));
        UNSAFE.putInt(dstPos+8, UNSAFE.getInt(dstPos+8)   -   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i + 2)));
        UNSAFE.putInt(dstPos+12, UNSAFE.getInt(dstPos+12)   -   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i + 3)));
        dstPos += 16;
        i += 4;
      }

      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   -   Math.max(0,srcBlock.readInt(srcBlockAddr   +   i)));
        dstPos += 4;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only negative source values, which raises the destination. A destination of 5 with a
   * source of -3 becomes 8, while a positive source clamps to 0 and leaves 5 unchanged.
   */
  @Override
  public void minusNegativeValues(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   -   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i)));
        UNSAFE.putInt(dstPos+4, UNSAFE.getInt(dstPos+4)   -   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i + 1)));
        UNSAFE.putInt(dstPos+8, UNSAFE.getInt(dstPos+8)   -   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i + 2)));
        UNSAFE.putInt(dstPos+12, UNSAFE.getInt(dstPos+12)   -   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i + 3)));
        dstPos += 16;
        i += 4;
      }

      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, UNSAFE.getInt(dstPos)   -   Math.min(0,srcBlock.readInt(srcBlockAddr   +   i)));
        dstPos += 4;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first srcLen destination elements with the source values. Nothing is read from
   * the destination.
   */
  @Override
  public void copyFrom(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        UNSAFE.putInt(dstPos, srcBlock.readInt(srcBlockAddr + i));
        UNSAFE.putInt(dstPos + 4, srcBlock.readInt(srcBlockAddr + i + 1));
        UNSAFE.putInt(dstPos + 8, srcBlock.readInt(srcBlockAddr + i + 2));
        UNSAFE.putInt(dstPos + 12, srcBlock.readInt(srcBlockAddr + i + 3));
        dstPos += 16;
        i += 4;
      }

      while (dstPos<maxPos) {
        UNSAFE.putInt(dstPos, srcBlock.readInt(srcBlockAddr + i));
        dstPos += 4;
        i++;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Returns true only when the sizes match and every element pair is equal. Two empty vectors
   * compare equal because the loop never runs.
   */
  @Override
  public boolean equals(final IVector source, final IVector destination) {
    final Object fence = acquireFence();
    try {
      // The size test runs before the casts, so vectors of different lengths return false without
      // touching either block. The finally block still releases the fence on this early return.
      if (source.size() != destination.size()) {
        return false;
      }

      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

      long dstPos = getPos(dstBlock, dstPostion, 2);
      // The end address is computed directly from the element count shifted by 2. For srcLen 10 it
      // lies 40 bytes past dstPos, which gives ten comparisons. The loop is not unrolled and
      // returns false at the first mismatch.
      final long maxUnroll = dstPos + ((long) srcLen << 2);

      int i = 0;
      while (dstPos<maxUnroll) {
        if(srcBlock.readInt(srcBlockAddr + i) != UNSAFE.getInt(dstPos)) {
          return false;
        }
        dstPos += 4;
        i++;
      }
      return true;
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Stores operator.applyAsInt(destination value, source value) into each destination element, so
   * the current destination value is the left operand. Unlike the other operations it does not
   * spin here: if either block fails validation on the first plain read, the whole call goes to
   * slowApplyAsInt.
   */
  @Override
  public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      // Fall back to the spinning path when a block is not valid yet
      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        // slowApplyAsInt takes its own fence while this method's fence is still held. After it
        // returns, the finally block here releases the outer fence.
        slowApplyAsInt(source, destination, operator);
        return;
      }

      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        slowApplyAsInt(source, destination, operator);
        return;
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
        applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4);
        applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8);
        applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12);
        dstPos += 16;
        i += 4;
      }
      // The tail is entered only when maxPos differs from maxUnroll, and doRemains then handles
      // the remaining elements one at a time.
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
   * Only the int form of apply is supported. The long, double and float forms always throw
   * UnsupportedOperationException naming the runtime class.
   */
  @Override
  public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class "   +   this.getClass().getName());
  }

  @Override
  public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class "   +   this.getClass().getName());
  }

  @Override
  public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class "   +   this.getClass().getName());
  }

  /**
   * Does the same element walk as applyAsInt, but gets valid blocks by spinning on the volatile
   * getters. It therefore waits until both vectors validate instead of falling back again.
   */
  protected void slowApplyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
    final Object fence = acquireFence();
    try {
      final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>)source;
      final IBlockVector<DirectIntegerVectorBlock> dst = (IBlockVector<DirectIntegerVectorBlock>)destination;

      final int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferIntegerVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()), (srcPostion = src.getPositionVolatile()))) {
          // spin
        }
      }
      DirectIntegerVectorBlock dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()), (dstPostion = dst.getPositionVolatile()))) {
          // spin
        }
      }

      final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
      long dstPos = getPos(dstBlock, dstPostion, 2);
      final long maxPos = getMaxPos(dstPos, srcLen, 2);
      final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

      int i = 0;
      while (dstPos<maxUnroll) {
        applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
        applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4);
        applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8);
        applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12);
        dstPos += 16;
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
   * Applies the operator to one element: it reads the destination int at dstPos and the source
   * element at srcBlockAddr + i, then writes the result back to dstPos. Callers must keep i and
   * dstPos in step, with dstPos advancing 4 bytes for each unit of i.
   */
  protected static void applyOperation(final int i, final IntBinaryOperator operator, final BufferIntegerVectorBlock srcBlock, final int srcBlockAddr, final long dstPos) {
    UNSAFE.putInt(dstPos, operator.applyAsInt(UNSAFE.getInt(dstPos), srcBlock.readInt(srcBlockAddr   +   i)));
  }

  /**
   * Applies the operator element by element from dstPos up to maxPos, exclusive. i and dstPos are
   * local copies, so the caller's counters do not advance. If dstPos already equals or exceeds
   * maxPos, nothing is written.
   */
  protected static void doRemains(int i, final IntBinaryOperator operator, final BufferIntegerVectorBlock srcBlock, final int srcBlockAddr, long dstPos, final long maxPos) {
    while (dstPos < maxPos) {
      applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
      dstPos += 4;
      i++;
    }
  }
}
