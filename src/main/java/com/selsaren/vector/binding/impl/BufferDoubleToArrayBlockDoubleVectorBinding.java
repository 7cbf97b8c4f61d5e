/*
 * Applies element-wise add, subtract, copy, comparison and operator application from a source
 * vector stored in a BufferDoubleVectorBlock into a destination vector stored in an
 * ArrayDoubleVector. Every implemented operation follows the same path: take a fence from the base
 * class, cast both vectors to block vectors, check the destination against the source length from
 * index 0, read each vector's block and position, and re-read them through the volatile getters
 * until ABlockVector.validateBlock accepts the pair. Each position is then turned into an int
 * offset with getBlockPosition, and the code walks the source length one element at a time. The
 * fence is released in a finally block, and only when acquireFence returned non-null. The int,
 * long and float apply variants throw UnsupportedOperationException without taking a fence.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link AVectorBinding} implementation mapping a source {@link BufferDoubleVectorBlock} block to a
 * {@link ArrayDoubleVector} block
 */
public class BufferDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each source element to the destination element at the same index, so only the first
   * srcLen destination elements from its block offset change.
   */
  @Override
  public void plus(IVector source, IVector destination) {
    // The fence is taken before any size, block or position is read and is held until the finally
    // block, so every read and write below happens while it is held.
    Object fence = acquireFence();
    try {

      // The casts are unchecked in their generic part: a vector that is not an IBlockVector fails
      // here, while a wrong block type fails only at the typed getBlock assignment below.
      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      // The source length alone bounds the loop; the destination's size is never compared with it
      // directly.
      int srcLen = src.size();
      // This runs before any block is fetched or written, so the destination is checked from index
      // 0 for srcLen elements first.
      dst.checkIndex(0, srcLen);

      // The plain getters are tried first, and the volatile getters are used only when this pair
      // does not validate.
      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // The retry loop has no bound, so the call spins for as long as validateBlock keeps
      // rejecting the freshly read pair. Block and position are always re-read together so they
      // stay matched.
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      // The destination pair is validated on its own, after the source pair, with the same retry
      // rule.
      ArrayDoubleVector dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();

      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        do {
          dstBlock = dst.getBlockVolatile();
          dstPostion = dst.getPositionVolatile();
        } while (!ABlockVector.validateBlock(dstBlock, dstPostion));
      }

      // Element i lives at offset + i in each block; for example, a source offset of 8 with srcLen
      // 3 reads block offsets 8, 9 and 10.
      int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      for (int i = 0; i < srcLen; i++) {
        // addDouble accumulates into the existing destination value rather than replacing it.
        dstBlock.addDouble(dstBlockAddr + i, srcBlock.readDouble(srcBlockAddr + i));
      }
    } finally {
      // releaseFence is only called for a non-null fence, so a null result from acquireFence leads
      // to no release call.
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the positive part of each source element; for example, source [3, -2] onto
   * destination [1, 1] gives [4, 1].
   */
  @Override
  public void plusPositiveValues(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();

      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        // Math.max promotes the int 0 to 0.0, so a NaN source element still reaches the
        // destination as NaN, and -0.0 becomes 0.0.
        dstBlock.addDouble(dstBlockAddr + i, Math.max(0, srcBlock.readDouble(srcBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Adds only the negative part of each source element; for example, source [3, -2] onto
   * destination [1, 1] gives [1, -1].
   */
  @Override
  public void plusNegativeValues(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();

      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        // Math.min keeps NaN and returns -0.0 for a -0.0 input, while positive values become 0.0
        // and leave the destination value as it was.
        dstBlock.addDouble(dstBlockAddr + i, Math.min(0, srcBlock.readDouble(srcBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts by adding the negated source element; for example, source [3, -2] from destination
   * [1, 1] gives [-2, 3].
   */
  @Override
  public void minus(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();

      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        dstBlock.addDouble(dstBlockAddr + i, -srcBlock.readDouble(srcBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts only the positive part of each source element; for example, source [3, -2] from
   * destination [1, 1] gives [-2, 1].
   */
  @Override
  public void minusPositiveValues(IVector source, IVector destination) {

    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();

      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        dstBlock.addDouble(dstBlockAddr + i, -Math.max(0, srcBlock.readDouble(srcBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Subtracts the negative part, which raises the destination by the magnitude of each negative
   * source element; for example, source [3, -2] from destination [1, 1] gives [1, 3].
   */
  @Override
  public void minusNegativeValues(IVector source, IVector destination) {

    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();

      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        dstBlock.addDouble(dstBlockAddr + i, -Math.min(0, srcBlock.readDouble(srcBlockAddr + i)));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Overwrites the first srcLen destination elements with the source values; any destination
   * elements past that range keep their values.
   */
  @Override
  public void copyFrom(IVector source, IVector destination) {

    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();

      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        dstBlock.writeDouble(dstBlockAddr + i, srcBlock.readDouble(srcBlockAddr + i));
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }

  }

  /**
   * Compares sizes first, so vectors of different length return false before any cast or block
   * read. The finally block still releases the fence on that early return.
   */
  @Override
  public boolean equals(IVector source, IVector destination) {
    Object fence = acquireFence();
    try {
      if (source.size() != destination.size()) {
        return false;
      }

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
        // Comparing raw bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, unlike the ==
        // operator on doubles.
        if (Double.doubleToLongBits(srcBlock.readDouble(srcBlockAddr + i)) != Double
            .doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i))) {
          return false;
        }
      }
      return true;
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * Only the double operator form is supported; this variant throws on every call and takes no
   * fence.
   */
  @Override
  public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  @Override
  public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Tries the plain block reads once, and on any invalid pair hands the whole call to
   * slowApplyAsDouble instead of spinning here.
   */
  @Override
  public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      // slowApplyAsDouble acquires its own fence while this one is still held and redoes the size
      // check and block reads. The return stops the loop below from applying the operator a second
      // time, and this call's finally still releases the outer fence.
      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        slowApplyAsDouble(source, destination, operator);
        return;
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
      long dstPostion = dst.getPosition();

      if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
        slowApplyAsDouble(source, destination, operator);
        return;
      }

      int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
      int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

      for (int i = 0; i < srcLen; i++) {
        // The operator is applied once per index in ascending order, so a stateful operator sees
        // the elements from 0 to srcLen - 1.
        applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
      }
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  @Override
  public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + this.getClass().getName());
  }

  /**
   * Same as {@link #applyAsDouble}, but spins on the volatile block and position until both are
   * valid.
   */
  protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
    // Because it can be called on its own, this method repeats the cast, size read and checkIndex
    // rather than relying on a caller's values.
    Object fence = acquireFence();
    try {

      IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
      IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
      int srcLen = src.size();
      dst.checkIndex(0, srcLen);

      BufferDoubleVectorBlock srcBlock = src.getBlock();
      long srcPostion = src.getPosition();

      if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
        do {
          srcBlock = src.getBlockVolatile();
          srcPostion = src.getPositionVolatile();
        } while (!ABlockVector.validateBlock(srcBlock, srcPostion));
      }

      ArrayDoubleVector dstBlock = dst.getBlock();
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
    } finally {
      if (fence != null) {
        releaseFence(fence);
      }
    }
  }

  /**
   * The operator gets the destination value first and the source value second, and its result
   * replaces the destination value. For example, with (a, b) -> a - b, a destination of 5.0 and a
   * source of 2.0 give 3.0.
   */
  protected static void applyOperation(int i, DoubleBinaryOperator operator, BufferDoubleVectorBlock srcBlock,
      int srcBlockAddr, ArrayDoubleVector dstBlock, int dstBlockAddr) {

    dstBlock.writeDouble(dstBlockAddr + i,
        operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcBlock.readDouble(srcBlockAddr + i)));
  }
}
