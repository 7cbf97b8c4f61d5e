/*
 * Adds, subtracts, copies or combines float elements read by raw address from a direct float block
 * into the double elements of a buffer-backed block, widening each float to double on the way. The
 * arithmetic and copy operations follow one sequence. They take a fence stamp, cast both vectors,
 * bounds-check the destination against the source size, and take a validated snapshot of each
 * vector's block and position. Then they walk the source by byte address and the destination by
 * element index, four elements per pass and then one at a time. applyAsDouble follows the same
 * path but hands a snapshot that fails validation to slowApplyAsDouble instead of retrying itself.
 * The finally block hands back the stamp whenever one was given.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Each method casts with an unchecked type argument. A vector that is not an IBlockVector fails at
 * the cast itself, while one whose blocks are of another type fails only when the result of
 * getBlock is assigned to the typed local.
 */
public class DirectFloatToBufferDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds source element i to destination element startIndex + i by reading the current double,
   * adding the widened float and writing back; destination 1.5 and source 2.25f give 3.75.
   * Destination elements past size are left untouched.
   */
  public void plus(IVector sourceVector, IVector destinationVector) {
    // The code allows acquireFence to return null. The stamp is taken before the try, so the
    // finally runs only once a stamp request has completed, and a null stamp is never passed to
    // releaseFence.
    final Object stamp = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
      @SuppressWarnings("unchecked")
      IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

      // The element count comes from the source alone. checkIndex(0, size) runs on the destination
      // before either block is read, so anything it throws happens before any write.
      final int size = sourceVectorTyped.size();
      destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
      DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
      // The first snapshot is read through the plain getters, which is all that is needed when
      // validateBlock accepts it.
      long sourcePosition = sourceVectorTyped.getPosition();

      if (!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
        // Re-reads block and position through the volatile getters until validateBlock accepts the
        // pair. There is no retry limit or pause, so the thread spins for as long as validation
        // keeps failing.
        while (true) {
          sourceBlock = sourceVectorTyped.getBlockVolatile();
          sourcePosition = sourceVectorTyped.getPositionVolatile();

          if (ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
            break;
          }
        }
      }

    /* Access to the current snapshot of the "destination" vector */
      BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
      // The destination snapshot is taken only after the source one has been settled, and the same
      // unbounded retry applies to it.
      long destinationPosition = destinationVectorTyped.getPosition();

      if (!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
        while (true) {
          destinationBlock = destinationVectorTyped.getBlockVolatile();
          destinationPosition = destinationVectorTyped.getPositionVolatile();

          if (ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
            break;
          }
        }
      }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
      long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

      // The source is addressed by raw memory address from getPos, while the destination is
      // addressed by an int element index from getBlockPosition. The two cursors therefore advance
      // in different units: four bytes per float against one element.
      int startIndex = ABlockVector.getBlockPosition(destinationPosition);

      // sourcePosition1 is the moving byte cursor, while sourceInitialPosition keeps the start
      // from which end is derived.
      long sourcePosition1 = sourceInitialPosition;
      // destinationPosition1 stays fixed for the whole walk; only step moves on the destination
      // side.
      int destinationPosition1 = startIndex;

      // end and unrollEnd are byte addresses compared against sourcePosition1. The unrolled loop
      // stops at unrollEnd and the tail loop finishes whatever is left up to end.
      final long end = getMaxPos(sourceInitialPosition, size, 2);

      // 4 * 4 is the byte span of one unrolled pass, matching the 16-byte advance below. Worked
      // case with size 10: if unrollEnd is 32 bytes past the start and end is 40 bytes past, two
      // unrolled passes cover steps 0 to 7 and the tail covers steps 8 and 9.
      final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
      // step is the element offset shared by both sides: destination index destinationPosition1 +
      // step pairs with the float at sourceInitialPosition + 4 * step.
      int step = 0;

      // Each pass handles four consecutive elements at byte offsets 0, 4, 8 and 12 from
      // sourcePosition1. Each float is widened exactly to double before the addition, which is
      // done in double precision.
      while (sourcePosition1 < unrollEnd) {
        destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) + UNSAFE.getFloat(sourcePosition1));
        destinationBlock.writeDouble(destinationPosition1 + step + 1, destinationBlock.readDouble(destinationPosition1 + step + 1) + UNSAFE.getFloat(sourcePosition1 + 4));
        destinationBlock.writeDouble(destinationPosition1 + step + 2, destinationBlock.readDouble(destinationPosition1 + step + 2) + UNSAFE.getFloat(sourcePosition1 + 8));
        destinationBlock.writeDouble(destinationPosition1 + step + 3, destinationBlock.readDouble(destinationPosition1 + step + 3) + UNSAFE.getFloat(sourcePosition1 + 12));
        sourcePosition1 += 16;
        step += 4;
      }
      // The tail loop moves one float at a time and runs zero times when end equals unrollEnd.
      while (sourcePosition1 < end) {
        destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) + UNSAFE.getFloat(sourcePosition1));
        sourcePosition1 += 4;
        ++step;
      }

    } finally {
      // Because the casts, checkIndex and block accesses all sit inside the try, the stamp is
      // released even when one of them throws.
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Adds only the positive part of each source element. Math.max(0, x) turns a negative float into
   * 0, so source -2.5f leaves the destination unchanged and source 3f adds 3.0. A NaN source still
   * passes through Math.max and makes the destination NaN.
   */
  public void plusPositiveValues(IVector sourceVector, IVector destinationVector) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      // Math.max resolves to its float overload here because 0 is widened to float, so the
      // clamping happens before the value is widened to double.
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) + Math.max(0, UNSAFE.getFloat(sourcePosition1)));
      destinationBlock.writeDouble(destinationPosition1 + step + 1, destinationBlock.readDouble(destinationPosition1 + step + 1) + Math.max(0, UNSAFE.getFloat(sourcePosition1 + 4)));
      destinationBlock.writeDouble(destinationPosition1 + step + 2, destinationBlock.readDouble(destinationPosition1 + step + 2) + Math.max(0, UNSAFE.getFloat(sourcePosition1 + 8)));
      destinationBlock.writeDouble(destinationPosition1 + step + 3, destinationBlock.readDouble(destinationPosition1 + step + 3) + Math.max(0, UNSAFE.getFloat(sourcePosition1 + 12)));
      sourcePosition1 += 16;
      step += 4;
    }
    while (sourcePosition1 < end) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) + Math.max(0, UNSAFE.getFloat(sourcePosition1)));
      sourcePosition1 += 4;
      ++step;
    }

    }finally {
      if(stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Adds only the negative part of each source element, since Math.min(0, x) keeps negatives and
   * turns positives into 0. Source -1.5f lowers a destination of 4.0 to 2.5, while source 7f
   * leaves it at 4.0.
   */
  public void plusNegativeValues(IVector sourceVector, IVector destinationVector) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      // The four updates in one pass touch four distinct destination indices, each read and then
      // written through the block's own accessors.
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) + Math.min(0, UNSAFE.getFloat(sourcePosition1)));
      destinationBlock.writeDouble(destinationPosition1 + step + 1, destinationBlock.readDouble(destinationPosition1 + step + 1) + Math.min(0, UNSAFE.getFloat(sourcePosition1 + 4)));
      destinationBlock.writeDouble(destinationPosition1 + step + 2, destinationBlock.readDouble(destinationPosition1 + step + 2) + Math.min(0, UNSAFE.getFloat(sourcePosition1 + 8)));
      destinationBlock.writeDouble(destinationPosition1 + step + 3, destinationBlock.readDouble(destinationPosition1 + step + 3) + Math.min(0, UNSAFE.getFloat(sourcePosition1 + 12)));
      sourcePosition1 += 16;
      step += 4;
    }
    while (sourcePosition1 < end) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) + Math.min(0, UNSAFE.getFloat(sourcePosition1)));
      sourcePosition1 += 4;
      ++step;
    }

    } finally {
      if(stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Subtracts source element i from destination element startIndex + i; destination 5.0 and source
   * 1.25f give 3.75. The destination is always the minuend.
   */
  public void minus(IVector sourceVector, IVector destinationVector) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      // No clamping is applied here, so infinite or NaN source values carry straight into the
      // destination.
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) - UNSAFE.getFloat(sourcePosition1));
      destinationBlock.writeDouble(destinationPosition1 + step + 1, destinationBlock.readDouble(destinationPosition1 + step + 1) - UNSAFE.getFloat(sourcePosition1 + 4));
      destinationBlock.writeDouble(destinationPosition1 + step + 2, destinationBlock.readDouble(destinationPosition1 + step + 2) - UNSAFE.getFloat(sourcePosition1 + 8));
      destinationBlock.writeDouble(destinationPosition1 + step + 3, destinationBlock.readDouble(destinationPosition1 + step + 3) - UNSAFE.getFloat(sourcePosition1 + 12));
      sourcePosition1 += 16;
      step += 4;
    }
    while (sourcePosition1 < end) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) - UNSAFE.getFloat(sourcePosition1));
      sourcePosition1 += 4;
      ++step;
    }

    } finally {
      if(stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Subtracts only the positive part of each source element. Source 2f turns destination 10.0 into
   * 8.0, while source -3f subtracts 0 and leaves it at 10.0.
   */
  public void minusPositiveValues(IVector sourceVector, IVector destinationVector) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) - Math.max(0, UNSAFE.getFloat(sourcePosition1)));
      destinationBlock.writeDouble(destinationPosition1 + step + 1, destinationBlock.readDouble(destinationPosition1 + step + 1) - Math.max(0, UNSAFE.getFloat(sourcePosition1 + 4)));
      destinationBlock.writeDouble(destinationPosition1 + step + 2, destinationBlock.readDouble(destinationPosition1 + step + 2) - Math.max(0, UNSAFE.getFloat(sourcePosition1 + 8)));
      destinationBlock.writeDouble(destinationPosition1 + step + 3, destinationBlock.readDouble(destinationPosition1 + step + 3) - Math.max(0, UNSAFE.getFloat(sourcePosition1 + 12)));
      sourcePosition1 += 16;
      step += 4;
    }
    while (sourcePosition1 < end) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) - Math.max(0, UNSAFE.getFloat(sourcePosition1)));
      sourcePosition1 += 4;
      ++step;
    }

    }finally {
      if(stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Subtracts Math.min(0, x), so only negative source elements change the destination, and they
   * raise it. Source -2f turns destination 1.0 into 3.0, while source 6f leaves it at 1.0.
   */
  public void minusNegativeValues(IVector sourceVector, IVector destinationVector) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) - Math.min(0, UNSAFE.getFloat(sourcePosition1)));
      destinationBlock.writeDouble(destinationPosition1 + step + 1, destinationBlock.readDouble(destinationPosition1 + step + 1) - Math.min(0, UNSAFE.getFloat(sourcePosition1 + 4)));
      destinationBlock.writeDouble(destinationPosition1 + step + 2, destinationBlock.readDouble(destinationPosition1 + step + 2) - Math.min(0, UNSAFE.getFloat(sourcePosition1 + 8)));
      destinationBlock.writeDouble(destinationPosition1 + step + 3, destinationBlock.readDouble(destinationPosition1 + step + 3) - Math.min(0, UNSAFE.getFloat(sourcePosition1 + 12)));
      sourcePosition1 += 16;
      step += 4;
    }
    while (sourcePosition1 < end) {
      destinationBlock.writeDouble(destinationPosition1 + step, destinationBlock.readDouble(destinationPosition1 + step) - Math.min(0, UNSAFE.getFloat(sourcePosition1)));
      sourcePosition1 += 4;
      ++step;
    }

    } finally {
      if(stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  /**
   * Overwrites destination elements startIndex through startIndex + size - 1 with the widened
   * source floats without reading the old values. For example, 0.1f is stored as the double
   * 0.10000000149011612, the exact value of that float.
   */
  public void copyFrom(IVector sourceVector, IVector destinationVector) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      // Unlike the arithmetic variants, this loop never reads the destination, so whatever those
      // indices held before is lost.
      destinationBlock.writeDouble(destinationPosition1 + step, UNSAFE.getFloat(sourcePosition1));
      destinationBlock.writeDouble(destinationPosition1 + step + 1, UNSAFE.getFloat(sourcePosition1 + 4));
      destinationBlock.writeDouble(destinationPosition1 + step + 2, UNSAFE.getFloat(sourcePosition1 + 8));
      destinationBlock.writeDouble(destinationPosition1 + step + 3, UNSAFE.getFloat(sourcePosition1 + 12));
      sourcePosition1 += 16;
      step += 4;
    }
    while (sourcePosition1 < end) {
      destinationBlock.writeDouble(destinationPosition1 + step, UNSAFE.getFloat(sourcePosition1));
      sourcePosition1 += 4;
      ++step;
    }

    }finally {
      if(stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  @Override
  public boolean equals(IVector sourceVector, IVector destinationVector) {
    return false;
  }

  /**
   * For this pairing only double operators are accepted. The int, long and float forms throw
   * before any fence is taken or any vector is touched.
   */
  public void applyAsInt(IVector sourceVector, IVector destinationVector, IntBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  public void applyAsLong(IVector sourceVector, IVector destinationVector, LongBinaryOperator operator) {
    throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Combines each pair as destination = operator(destination, widened source); with (a, b) -> a *
   * b, destination 3.0 and source 0.5f give 1.5. Unlike the fixed operations it does not spin when
   * a snapshot fails validation. Instead it delegates the whole call to slowApplyAsDouble.
   */
  public void applyAsDouble(IVector sourceVector, IVector destinationVector, DoubleBinaryOperator operator) {
    final Object stamp = acquireFence();
    try {
      @SuppressWarnings("unchecked")
      IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
      @SuppressWarnings("unchecked")
      IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

      final int size = sourceVectorTyped.size();
      destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
      DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
      long sourcePosition = sourceVectorTyped.getPosition();

      // On a failed source check the call is delegated and this method returns. The finally still
      // releases this method's stamp, after slowApplyAsDouble has taken and released its own.
      if (!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
        slowApplyAsDouble(sourceVector, destinationVector, operator);
        return;
      }

    /* Access to the current snapshot of the "destination" vector */
      BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
      long destinationPosition = destinationVectorTyped.getPosition();

      // A failed destination check also restarts from scratch in slowApplyAsDouble, which re-reads
      // both snapshots, so the source snapshot already validated here is not reused.
      if (!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
        slowApplyAsDouble(sourceVector, destinationVector, operator);
        return;
      }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
      long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

      int startIndex = ABlockVector.getBlockPosition(destinationPosition);

      long sourcePosition1 = sourceInitialPosition;
      int destinationPosition1 = startIndex;

      final long end = getMaxPos(sourceInitialPosition, size, 2);

      final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
      int step = 0;

      while (sourcePosition1 < unrollEnd) {
        // Each call passes the unchanged base destinationPosition1 together with the per-element
        // step, while the source address is offset directly by 0, 4, 8 or 12 bytes.
        applyOperation(step, operator, sourcePosition1, destinationBlock, destinationPosition1);
        applyOperation(step + 1, operator, sourcePosition1 + 4, destinationBlock, destinationPosition1);
        applyOperation(step + 2, operator, sourcePosition1 + 8, destinationBlock, destinationPosition1);
        applyOperation(step + 3, operator, sourcePosition1 + 12, destinationBlock, destinationPosition1);
        sourcePosition1 += 16;
        step += 4;
      }
      // doRemains is called only when a tail remains past the unrolled passes. step is passed by
      // value, so the copy that doRemains advances does not come back here.
      if (end != unrollEnd) {
        doRemains(step, operator, sourcePosition1, destinationBlock, destinationPosition1, end);
      }

    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }

  public void applyAsFloat(IVector sourceVector, IVector destinationVector, FloatBinaryOperator operator) {
   throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Applies the same element-by-element combination as applyAsDouble, but each snapshot is retried
   * through the volatile getters until validateBlock accepts it. When reached from applyAsDouble,
   * this second acquireFence call happens while the caller's stamp is still held.
   */
  protected void slowApplyAsDouble(IVector sourceVector, IVector destinationVector, DoubleBinaryOperator operator) {
    final Object stamp = acquireFence();
    try {
    @SuppressWarnings("unchecked")
    IBlockVector<DirectFloatVectorBlock> sourceVectorTyped = (IBlockVector<DirectFloatVectorBlock>) sourceVector;
    @SuppressWarnings("unchecked")
    IBlockVector<BufferDoubleVectorBlock> destinationVectorTyped = (IBlockVector<BufferDoubleVectorBlock>) destinationVector;

    final int size = sourceVectorTyped.size();
    destinationVectorTyped.checkIndex(0, size);

    /* Access to the current snapshot of the "source" vector */
    DirectFloatVectorBlock sourceBlock = sourceVectorTyped.getBlock();
    long sourcePosition = sourceVectorTyped.getPosition();

    // Retries without a limit or pause, exactly as in the fixed operations.
    if(!ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
      while(true) {
        sourceBlock = sourceVectorTyped.getBlockVolatile();
        sourcePosition = sourceVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(sourceBlock, sourcePosition)) {
          break;
        }
      }
    }

    /* Access to the current snapshot of the "destination" vector */
    BufferDoubleVectorBlock destinationBlock = destinationVectorTyped.getBlock();
    long destinationPosition = destinationVectorTyped.getPosition();

     if(!ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
      while(true) {
        destinationBlock = destinationVectorTyped.getBlockVolatile();
        destinationPosition = destinationVectorTyped.getPositionVolatile();

        if(ABlockVector.validateBlock(destinationBlock, destinationPosition)) {
          break;
        }
      }
    }

    /* Here we know that no reallocation can happen, because we validate both subarrays */
    long sourceInitialPosition = getPos(sourceBlock, sourcePosition, 2);

    int startIndex = ABlockVector.getBlockPosition(destinationPosition);

    long sourcePosition1 = sourceInitialPosition;
    int destinationPosition1 = startIndex;

    final long end = getMaxPos(sourceInitialPosition, size, 2);

    final long unrollEnd = getMaxUnroll(sourcePosition1, size, 2, 4 * 4);
    int step = 0;

    while (sourcePosition1 < unrollEnd) {
      applyOperation(step, operator, sourcePosition1, destinationBlock, destinationPosition1);
      applyOperation(step + 1, operator, sourcePosition1 + 4, destinationBlock, destinationPosition1);
      applyOperation(step + 2, operator, sourcePosition1 + 8, destinationBlock, destinationPosition1);
      applyOperation(step + 3, operator, sourcePosition1 + 12, destinationBlock, destinationPosition1);
      sourcePosition1 += 16;
      step += 4;
    }
    if (end != unrollEnd) {
      doRemains(step, operator, sourcePosition1, destinationBlock, destinationPosition1, end);
    }

    } finally {
      if (stamp != null) {
        releaseFence(stamp);
      }
    }
  }


  /**
   * Updates one destination element. It reads index destinationPosition1 + step, passes that value
   * as the operator's left operand and the float at sourcePosition1 as the right one, and writes
   * the result back to the same index. The caller supplies a source address already offset for
   * this element, so sourcePosition1 and step must describe the same element.
   */
  protected static void applyOperation(int step, DoubleBinaryOperator operator,
      long sourcePosition1,
      BufferDoubleVectorBlock destinationBlock,
      int destinationPosition1) {
    destinationBlock.writeDouble
        (destinationPosition1 + step, operator.applyAsDouble(destinationBlock.readDouble(destinationPosition1 + step), UNSAFE.getFloat(sourcePosition1)));
  }

  /**
   * Finishes the elements between the last unrolled pass and end, one per iteration, with the
   * source address growing by 4 bytes and step by 1. Starting 8 bytes short of end with step 8, it
   * updates steps 8 and 9.
   */
  protected static void doRemains(
      int step,
      DoubleBinaryOperator operator,
      long sourcePosition1,
      BufferDoubleVectorBlock destinationBlock,
      int destinationPosition1,
      long end) {
    while (sourcePosition1 < end) {
      applyOperation(step, operator, sourcePosition1, destinationBlock, destinationPosition1);
      sourcePosition1 += 4;
      ++step;
    }
  }
}
