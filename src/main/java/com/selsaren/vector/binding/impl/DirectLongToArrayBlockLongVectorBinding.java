/*
 * Applies element-wise arithmetic, copy, comparison and custom long operators from a source vector
 * whose longs sit in raw memory, read through UNSAFE at absolute byte addresses, into a
 * destination vector backed by an ArrayLongVector block addressed by element index. Every
 * operation follows the same path: take a fence stamp, cast both vectors, check that the
 * destination can hold the source length, obtain a consistent block and position pair for each
 * side, then walk the source in 8-byte steps while the destination index advances by one. Most
 * loops handle four entries per pass and then finish the remainder one entry at a time. The stamp
 * is released in a finally block, so it is given back even when a cast or index check throws. The
 * int, double and float operator variants are not supported and throw.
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
 * Optimized binding which trades longs from a {@link DirectLongVectorBlock} block vector to an
 * {@link ArrayLongVector} block vector.
 */
public class DirectLongToArrayBlockLongVectorBinding extends AVectorBinding {

  /**
   * Adds each source long to the destination entry at the same offset, writing dst[k] = dst[k] +
   * src[k] for k from 0 to the source length. Addition wraps on overflow, as Java long arithmetic
   * does, so Long.MAX_VALUE plus 1 becomes Long.MIN_VALUE.
   */
  @Override
  public void plus(final IVector src, final IVector dst) {

    // The stamp may be null, and releaseFence is only called with a non-null stamp. Taking it
    // before the try means the finally block never sees an unassigned stamp.
    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      // The casts are unchecked in their type argument: a vector that is not an IBlockVector fails
      // here with ClassCastException, but a block of the wrong type only fails when the block
      // itself is used below.
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      // Checks the destination range [0, srcLen) before any write, so the loops rely on this call
      // rather than checking each index themselves. Only the source length bounds the loops, so a
      // longer destination keeps its entries past srcLen.
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      // The first read is a plain read. If that block and position pair does not pass
      // validateBlock, the loop rereads both through the volatile getters until they do. The loop
      // has no limit, so it spins for as long as validation keeps failing.
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      // The same plain-then-volatile retry is applied to the destination block, independently of
      // the source.
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      // dstBlockAddr is an element index inside the destination block, not a byte address. That is
      // why the destination advances by one per entry while srcPos advances by eight.
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      // The third argument, 3, is the shift for 8-byte longs. equals below builds its end address
      // the same way as srcPos + (srcLen << 3). maxPos is the address where the loops stop, and
      // maxUnroll bounds the stretch handled 32 bytes at a time.
      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      // i counts longs already processed, so dstBlockAddr + i always names the destination slot
      // that matches source address srcPos.
      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        // Each of the four writes is a separate read-modify-write on the destination, and they are
        // not atomic. The source offsets 0, 8, 16 and 24 match destination slots i through i + 3.
        dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + UNSAFE.getLong(srcPos));
        dstBlock.writeLong(dstBlockAddr + i + 1,
            dstBlock.readLong(dstBlockAddr + i + 1) + UNSAFE.getLong(srcPos + 8));
        dstBlock.writeLong(dstBlockAddr + i + 2,
            dstBlock.readLong(dstBlockAddr + i + 2) + UNSAFE.getLong(srcPos + 16));
        dstBlock.writeLong(dstBlockAddr + i + 3,
            dstBlock.readLong(dstBlockAddr + i + 3) + UNSAFE.getLong(srcPos + 24));
      }
      // The tail loop handles the entries that do not fill a group of four. For example, with
      // srcLen = 10 the unrolled loop handles 8 entries in two passes, and this loop handles the
      // last 2.
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + UNSAFE.getLong(srcPos));
      }
    } finally {
      // The null check matches acquireFence possibly returning no stamp. In that case there is
      // nothing to release.
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Adds only the positive part of each source value, max(0, src[k]), so negative entries leave
   * the destination unchanged. For example, dst = 10 with src = -5 stays 10, and with src = 7 it
   * becomes 17.
   */
  @Override
  public void plusPositiveValues(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) + Math.max(0L, UNSAFE.getLong(srcPos)));
        dstBlock.writeLong(dstBlockAddr + i + 1,
            dstBlock.readLong(dstBlockAddr + i + 1) + Math.max(0L, UNSAFE.getLong(srcPos + 8)));
        dstBlock.writeLong(dstBlockAddr + i + 2,
            dstBlock.readLong(dstBlockAddr + i + 2) + Math.max(0, UNSAFE.getLong(srcPos + 16)));
        dstBlock.writeLong(dstBlockAddr + i + 3,
            dstBlock.readLong(dstBlockAddr + i + 3) + Math.max(0, UNSAFE.getLong(srcPos + 24)));
      }
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) + Math.max(0L, UNSAFE.getLong(srcPos)));
      }
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Adds only the negative part of each source value, min(0, src[k]). For example, dst = 10 with
   * src = -4 becomes 6, while src = 9 leaves 10.
   */
  @Override
  public void plusNegativeValues(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) + Math.min(0L, UNSAFE.getLong(srcPos)));
        dstBlock.writeLong(dstBlockAddr + i + 1,
            dstBlock.readLong(dstBlockAddr + i + 1) + Math.min(0L, UNSAFE.getLong(srcPos + 8)));
        // As above, the int 0 is widened to long before Math.min, so this matches the 0L form.
        dstBlock.writeLong(dstBlockAddr + i + 2,
            dstBlock.readLong(dstBlockAddr + i + 2) + Math.min(0, UNSAFE.getLong(srcPos + 16)));
        dstBlock.writeLong(dstBlockAddr + i + 3,
            dstBlock.readLong(dstBlockAddr + i + 3) + Math.min(0, UNSAFE.getLong(srcPos + 24)));
      }
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) + Math.min(0L, UNSAFE.getLong(srcPos)));
      }
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Subtracts each source long from the matching destination entry, dst[k] = dst[k] - src[k]. The
   * subtraction wraps on overflow.
   */
  @Override
  public void minus(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - UNSAFE.getLong(srcPos));
        dstBlock.writeLong(dstBlockAddr + i + 1,
            dstBlock.readLong(dstBlockAddr + i + 1) - UNSAFE.getLong(srcPos + 8));
        dstBlock.writeLong(dstBlockAddr + i + 2,
            dstBlock.readLong(dstBlockAddr + i + 2) - UNSAFE.getLong(srcPos + 16));
        dstBlock.writeLong(dstBlockAddr + i + 3,
            dstBlock.readLong(dstBlockAddr + i + 3) - UNSAFE.getLong(srcPos + 24));
      }
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - UNSAFE.getLong(srcPos));
      }
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Subtracts only the positive part, max(0, src[k]). For example, dst = 10 with src = 3 becomes
   * 7, and with src = -3 it stays 10.
   */
  @Override
  public void minusPositiveValues(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) - Math.max(0L, UNSAFE.getLong(srcPos)));
        dstBlock.writeLong(dstBlockAddr + i + 1,
            dstBlock.readLong(dstBlockAddr + i + 1) - Math.max(0L, UNSAFE.getLong(srcPos + 8)));
        dstBlock.writeLong(dstBlockAddr + i + 2,
            dstBlock.readLong(dstBlockAddr + i + 2) - Math.max(0, UNSAFE.getLong(srcPos + 16)));
        dstBlock.writeLong(dstBlockAddr + i + 3,
            dstBlock.readLong(dstBlockAddr + i + 3) - Math.max(0, UNSAFE.getLong(srcPos + 24)));
      }
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) - Math.max(0L, UNSAFE.getLong(srcPos)));
      }
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Subtracts the negative part, min(0, src[k]), which raises the destination by the size of each
   * negative source. For example, dst = 10 with src = -5 gives 10 - (-5) = 15, and src = 5 leaves
   * 10.
   */
  @Override
  public void minusNegativeValues(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) - Math.min(0L, UNSAFE.getLong(srcPos)));
        dstBlock.writeLong(dstBlockAddr + i + 1,
            dstBlock.readLong(dstBlockAddr + i + 1) - Math.min(0L, UNSAFE.getLong(srcPos + 8)));
        dstBlock.writeLong(dstBlockAddr + i + 2,
            dstBlock.readLong(dstBlockAddr + i + 2) - Math.min(0, UNSAFE.getLong(srcPos + 16)));
        dstBlock.writeLong(dstBlockAddr + i + 3,
            dstBlock.readLong(dstBlockAddr + i + 3) - Math.min(0, UNSAFE.getLong(srcPos + 24)));
      }
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i,
            dstBlock.readLong(dstBlockAddr + i) - Math.min(0L, UNSAFE.getLong(srcPos)));
      }
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Overwrites the first srcLen destination entries with the source longs and does not read the
   * old values. Destination entries at or past srcLen keep their contents.
   */
  @Override
  public void copyFrom(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        // This is a plain store per entry, with no arithmetic, using the same 4-wide grouping as
        // the arithmetic methods.
        dstBlock.writeLong(dstBlockAddr + i, UNSAFE.getLong(srcPos));
        dstBlock.writeLong(dstBlockAddr + i + 1, UNSAFE.getLong(srcPos + 8));
        dstBlock.writeLong(dstBlockAddr + i + 2, UNSAFE.getLong(srcPos + 16));
        dstBlock.writeLong(dstBlockAddr + i + 3, UNSAFE.getLong(srcPos + 24));
      }
      for (; srcPos < maxPos; srcPos += 8, i++) {
        dstBlock.writeLong(dstBlockAddr + i, UNSAFE.getLong(srcPos));
      }
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Returns true only when both vectors have the same size and every long matches at each offset.
   * Comparison uses !=, so it is exact bit-for-bit equality of the long values.
   */
  @Override
  public boolean equals(final IVector src, final IVector dst) {

    Object stamp = acquireFence();

    try {

      // Compares sizes before the casts and block lookup, so vectors of different lengths return
      // false without touching either block. The fence is still released by the finally block.
      if (src.size() != dst.size()) {
        return false;
      }
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      // The end address is computed directly here instead of through getMaxPos. The length is
      // widened to long before shifting so the byte count cannot overflow int. For example, srcLen
      // = 300,000,000 gives 2,400,000,000 bytes, which exceeds Integer.MAX_VALUE.
      final long maxUnroll = srcPos + ((long) srcLen << 3);

      int i = 0;
      // optimized comparison
      for (; srcPos < maxUnroll; srcPos += 8, i++) {
        if (UNSAFE.getLong(srcPos) != dstBlock.readLong(dstBlockAddr + i)) {
          return false;
        }
      }
      // Reached when all srcLen entries matched, including the case srcLen == 0.
      return true;
    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * This binding only handles longs, so the int operator form always throws.
   */
  @Override
  public void applyAsInt(final IVector source, final IVector destination,
      final IntBinaryOperator operator) {
    // N/A
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Replaces each destination entry with operator(dst[k], src[k]). Unlike the other methods, it
   * does not spin when the first plain read of a block fails validateBlock. Instead it hands the
   * whole call to slowApplyAsLong, which does the volatile retry.
   */
  @Override
  public void applyAsLong(final IVector src, final IVector dst, final LongBinaryOperator operator) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        // The return skips all writes here, so the operator is applied exactly once per entry, by
        // slowApplyAsLong. The outer stamp is still released by this method's finally block.
        slowApplyAsLong(src, dst, operator);
        return;
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        slowApplyAsLong(src, dst, operator);
        return;
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
        applyOperation(i + 1, operator, srcPos + 8, dstBlock, dstBlockAddr);
        applyOperation(i + 2, operator, srcPos + 16, dstBlock, dstBlockAddr);
        applyOperation(i + 3, operator, srcPos + 24, dstBlock, dstBlockAddr);
      }
      // The tail runs only when the end address differs from the unrolled bound, which means the
      // length leaves a remainder after the groups of four.
      if (maxPos != maxUnroll) {
        doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
      }

    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * This is not supported for long-backed blocks and always throws.
   */
  @Override
  public void applyAsDouble(final IVector source, final IVector destination,
      final DoubleBinaryOperator operator) {
    // N/A
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * This is not supported for long-backed blocks and always throws.
   */
  @Override
  public void applyAsFloat(final IVector source, final IVector destination,
      final FloatBinaryOperator operator) {
    // N/A
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * This holds the same loop as applyAsLong, but it obtains the blocks with the volatile retry
   * used by the arithmetic methods. It takes its own fence stamp and releases it in its own
   * finally block.
   */
  protected void slowApplyAsLong(final IVector src, final IVector dst, final LongBinaryOperator operator) {

    Object stamp = acquireFence();

    try {
      // Cast vectors
      final IBlockVector<DirectLongVectorBlock> source = (IBlockVector<DirectLongVectorBlock>) src;
      final IBlockVector<ArrayLongVector> dest = (IBlockVector<ArrayLongVector>) dst;

      // Validate binding
      final int srcLen = source.size();
      dest.checkIndex(0, srcLen);

      // Acquire block vectors
      DirectLongVectorBlock srcBlock = source.getBlock();
      long srcPostion = source.getPosition();
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = source.getBlockVolatile();
          srcPostion = source.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayLongVector dstBlock = dest.getBlock();
      long dstPostion = dest.getPosition();
      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dest.getBlockVolatile();
          dstPostion = dest.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Compute block positions
      long srcPos = getPos(srcBlock, srcPostion, 3);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      final long maxPos = getMaxPos(srcPos, srcLen, 3);
      final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

      int i = 0;
      // Loop unrolling.
      for (; srcPos < maxUnroll; srcPos += 32, i += 4) {
        applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
        applyOperation(i + 1, operator, srcPos + 8, dstBlock, dstBlockAddr);
        applyOperation(i + 2, operator, srcPos + 16, dstBlock, dstBlockAddr);
        applyOperation(i + 3, operator, srcPos + 24, dstBlock, dstBlockAddr);
      }
      if (maxPos != maxUnroll) {
        doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
      }

    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }

  }

  /**
   * Applies an operation on current values
   *
   * @param i index of the entry relative to the destination block address
   * @param operator the operation to apply
   * @param srcPos the source memory address
   * @param dstBlock the destination block
   * @param dstBlockAddr the destination block address
   */
  protected static void applyOperation(final int i, final LongBinaryOperator operator,
      final long srcPos, final ArrayLongVector dstBlock, final int dstBlockAddr) {

    // The destination value is the operator's first argument and the source value is the second,
    // so order matters for operators that are not symmetric. For example, (a, b) -> a - b stores
    // dst - src.
    dstBlock.writeLong(dstBlockAddr + i,
        operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), UNSAFE.getLong(srcPos)));
  }

  /**
   * Remaining entries after unrolling
   *
   * @param i index of the first remaining entry relative to the destination block address
   * @param operator the operation to apply
   * @param srcPos the source memory address of the first remaining entry
   * @param dstBlock the destination block
   * @param dstBlockAddr the destination block address
   * @param maxPos the source memory address to stop at
   */
  protected static void doRemains(int i, final LongBinaryOperator operator, long srcPos,
      final ArrayLongVector dstBlock, final int dstBlockAddr,
      final long maxPos) {

    // srcPos moves 8 bytes and i moves one slot per entry until srcPos reaches maxPos. If srcPos
    // already equals maxPos, nothing is written.
    while (srcPos < maxPos) {
      applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
      srcPos += 8;
      i++;
    }
  }
}
