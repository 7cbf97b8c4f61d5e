/*
 * Element-wise operations that read longs straight from a source block vector's raw memory and
 * combine them into a destination backed by a plain long array, one index per 8-byte step. Each
 * working method follows the same order: take a fence, cast the arguments, range-check the
 * destination, obtain a block and position that pass validateBlock, turn them into a starting
 * address, then run a four-wide unrolled loop followed by a one-element loop. The fence is
 * released in finally only when acquireFence returned non-null. The int, double and float apply
 * variants throw UnsupportedOperationException, and applyAsLong hands off to slowApplyAsLong when
 * its first block read does not validate.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Source must be an IBlockVector of DirectLongVectorBlock and destination an ArrayLongVector; any
 * other types fail with ClassCastException at the casts, which sit inside the try so the fence is
 * still released.
 */
public class DirectLongToArrayLongVectorBinding extends AVectorBinding {

  /**
   * Adds each source long into the matching destination slot, dst[i] += src[i], for i from 0 up to
   * the source size; destination entries past that are left untouched, and sums wrap silently on
   * long overflow.
   */
  @Override
  public void plus(IVector source, IVector destination) {
    // Taken before any cast or read so that the finally block releases it even when a cast or the
    // range check throws.
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      // Range check on the destination for srcLen entries starting at index 0, done before any
      // slot is written.
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      // A shift of 3 means 8 bytes per long; srcPos becomes the raw address that UNSAFE.getLong
      // reads from and is advanced 8 bytes per element.
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      // The loops advance srcPos by 32 bytes per four elements and by 8 per single element, so i
      // always equals (srcPos - start) / 8; after two unrolled passes, for example, srcPos is
      // start + 64 and i is 8.
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        // Offsets 0, 8, 16 and 24 read the four consecutive longs that belong to indexes i to i +
        // 3.
        dstArray[i] += UNSAFE.getLong(srcPos);
        dstArray[i + 1] += UNSAFE.getLong(srcPos + 8L);
        dstArray[i + 2] += UNSAFE.getLong(srcPos + 16L);
        dstArray[i + 3] += UNSAFE.getLong(srcPos + 24L);
        srcPos += 32L;
        i += 4;
      }
      // Tail loop continues from the same srcPos and i where the unrolled loop stopped, one
      // element per pass, until maxPos.
      while (srcPos < maxPos) {
        dstArray[i] += UNSAFE.getLong(srcPos);
        srcPos += 8L;
        ++i;
      }
    } finally {
      // acquireFence may return null, in which case there is nothing to release.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each source value, max(0, x): a source of -5 leaves the slot
   * unchanged while 7 adds 7.
   */
  @Override
  public void plusPositiveValues(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        // Zero and negative source values contribute 0, so these slots never decrease apart from
        // overflow wrap.
        dstArray[i] += Math.max(0L, UNSAFE.getLong(srcPos));
        dstArray[i + 1] += Math.max(0L, UNSAFE.getLong(srcPos + 8L));
        dstArray[i + 2] += Math.max(0L, UNSAFE.getLong(srcPos + 16L));
        dstArray[i + 3] += Math.max(0L, UNSAFE.getLong(srcPos + 24L));
        srcPos += 32L;
        i += 4;
      }
      while (srcPos < maxPos) {
        dstArray[i] += Math.max(0L, UNSAFE.getLong(srcPos));
        srcPos += 8L;
        ++i;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each source value, min(0, x): -5 adds -5 while 7 adds nothing,
   * so slots never increase apart from overflow wrap.
   */
  @Override
  public void plusNegativeValues(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        dstArray[i] += Math.min(0L, UNSAFE.getLong(srcPos));
        dstArray[i + 1] += Math.min(0L, UNSAFE.getLong(srcPos + 8L));
        dstArray[i + 2] += Math.min(0L, UNSAFE.getLong(srcPos + 16L));
        dstArray[i + 3] += Math.min(0L, UNSAFE.getLong(srcPos + 24L));
        srcPos += 32L;
        i += 4;
      }
      while (srcPos < maxPos) {
        dstArray[i] += Math.min(0L, UNSAFE.getLong(srcPos));
        srcPos += 8L;
        ++i;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts each source long from the matching destination slot, dst[i] -= src[i]; a slot of 10
   * with a source of 3 ends at 7.
   */
  @Override
  public void minus(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        dstArray[i] -= UNSAFE.getLong(srcPos);
        dstArray[i + 1] -= UNSAFE.getLong(srcPos + 8L);
        dstArray[i + 2] -= UNSAFE.getLong(srcPos + 16L);
        dstArray[i + 3] -= UNSAFE.getLong(srcPos + 24L);
        srcPos += 32L;
        i += 4;
      }
      while (srcPos < maxPos) {
        dstArray[i] -= UNSAFE.getLong(srcPos);
        srcPos += 8L;
        ++i;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts max(0, x), so positive source values lower the slot and zero or negative ones leave
   * it as it was; a slot of 10 with a source of 4 ends at 6, with -4 stays 10.
   */
  @Override
  public void minusPositiveValues(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        dstArray[i] -= Math.max(0L, UNSAFE.getLong(srcPos));
        dstArray[i + 1] -= Math.max(0L, UNSAFE.getLong(srcPos + 8L));
        dstArray[i + 2] -= Math.max(0L, UNSAFE.getLong(srcPos + 16L));
        dstArray[i + 3] -= Math.max(0L, UNSAFE.getLong(srcPos + 24L));
        srcPos += 32L;
        i += 4;
      }
      while (srcPos < maxPos) {
        dstArray[i] -= Math.max(0L, UNSAFE.getLong(srcPos));
        srcPos += 8L;
        ++i;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts min(0, x), so a source of -5 raises the slot by 5 and positive values do nothing; a
   * source of Long.MIN_VALUE makes the subtraction wrap.
   */
  @Override
  public void minusNegativeValues(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        dstArray[i] -= Math.min(0L, UNSAFE.getLong(srcPos));
        dstArray[i + 1] -= Math.min(0L, UNSAFE.getLong(srcPos + 8L));
        dstArray[i + 2] -= Math.min(0L, UNSAFE.getLong(srcPos + 16L));
        dstArray[i + 3] -= Math.min(0L, UNSAFE.getLong(srcPos + 24L));
        srcPos += 32L;
        i += 4;
      }
      while (srcPos < maxPos) {
        dstArray[i] -= Math.min(0L, UNSAFE.getLong(srcPos));
        srcPos += 8L;
        ++i;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites dst[0] to dst[size - 1] with the source values; destination slots beyond the source
   * size keep their old contents.
   */
  @Override
  public void copyFrom(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        dstArray[i] = UNSAFE.getLong(srcPos);
        dstArray[i + 1] = UNSAFE.getLong(srcPos + 8L);
        dstArray[i + 2] = UNSAFE.getLong(srcPos + 16L);
        dstArray[i + 3] = UNSAFE.getLong(srcPos + 24L);
        srcPos += 32L;
        i += 4;
      }
      while (srcPos < maxPos) {
        dstArray[i] = UNSAFE.getLong(srcPos);
        srcPos += 8L;
        ++i;
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * True only when the sizes match and every source long equals the destination entry at the same
   * index; two empty vectors compare equal because the loop never runs.
   */
  @Override
  public boolean equals(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      if (source.size() != destination.size()) {
        // Just checking the size, size of dest is checked lower
        return false;
      }

      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      // Bound computed inline as start + size * 8 bytes, so 10 elements end 80 bytes past srcPos;
      // this loop steps one element at a time.
      long maxUnroll = srcPos + ((long) srcLen << 3);
      int i = 0;
      while (srcPos < maxUnroll) {
        if (UNSAFE.getLong(srcPos) != dstArray[i]) {
          // Stops at the first mismatch; returning from inside try still runs finally, so the
          // fence is released on this path too.
          return false;
        }
        srcPos += 8L;
        ++i;
      }
      return true;
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Throws on every call; among the apply variants only applyAsLong works for this long-to-long
   * pairing.
   */
  @Override
  public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Sets dst[i] = operator(dst[i], src[i]) for each element; unlike the other methods it does not
   * retry the block read itself but passes an invalid first read on to slowApplyAsLong.
   */
  @Override
  public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        // slowApplyAsLong takes its own fence and re-reads block and position from the vector, so
        // the values read here are discarded; the return then lets this method's finally release
        // its own fence.
        slowApplyAsLong(source, destination, operator);
        return;
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        // Each call replaces one destination slot, and the four calls cover indexes i to i + 3 at
        // byte offsets 0, 8, 16 and 24.
        applyOperation(i, operator, srcPos, dstArray);
        applyOperation(i + 1, operator, srcPos + 8L, dstArray);
        applyOperation(i + 2, operator, srcPos + 16L, dstArray);
        applyOperation(i + 3, operator, srcPos + 24L, dstArray);
        srcPos += 32L;
        i += 4;
      }
      // doRemains is skipped when the tail bound equals the unrolled bound, meaning no leftover
      // elements remain after the four-wide loop.
      if (maxPos != maxUnroll) {
        doRemains(i, operator, srcPos, dstArray, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Throws on every call; double operators are not supported for this pairing.
   */
  @Override
  public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Throws on every call; float operators are not supported for this pairing.
   */
  @Override
  public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Same loops as applyAsLong, but with the volatile retry of block and position, so it always
   * runs to completion once a validated pair is found instead of falling back again.
   */
  protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
    Object fence = acquireFence();
    try {
      IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
      ArrayLongVector dst = (ArrayLongVector) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);
      DirectLongVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();
      // validate block and position
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do { // must be volatile
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }
      long srcPos = getPos(srcBlock, srcPostion, 3);
      long[] dstArray = dst.getUnderlying();
      long maxPos = getMaxPos(srcPos, srcLen, 3);
      long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
      int i = 0;
      while (srcPos < maxUnroll) {
        applyOperation(i, operator, srcPos, dstArray);
        applyOperation(i + 1, operator, srcPos + 8L, dstArray);
        applyOperation(i + 2, operator, srcPos + 16L, dstArray);
        applyOperation(i + 3, operator, srcPos + 24L, dstArray);
        srcPos += 32L;
        i += 4;
      }
      if (maxPos != maxUnroll) {
        doRemains(i, operator, srcPos, dstArray, maxPos);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Operand order is (current destination value, source value), so a non-commutative operator such
   * as subtraction computes dst - src; the result replaces dst[i].
   */
  protected static void applyOperation(
      int i, LongBinaryOperator operator, long srcPos, long[] dstArray) {
    dstArray[i] = operator.applyAsLong(dstArray[i], UNSAFE.getLong(srcPos));
  }

  /**
   * Applies the operator one element at a time from the given index and address until srcPos
   * reaches maxPos; if srcPos already equals or exceeds maxPos it changes nothing.
   */
  protected static void doRemains(
      int i, LongBinaryOperator operator, long srcPos, long[] dstArray, long maxPos) {
    while (srcPos < maxPos) {
      applyOperation(i, operator, srcPos, dstArray);
      srcPos += 8L;
      ++i;
    }
  }
}
