package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 *
 * @see com.selsaren.vector.array.impl.ArrayIntegerVector
 * @see com.selsaren.vector.direct.impl.DirectIntegerVectorBlock
 */
public class DirectIntegerToArrayIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// The cast is unchecked: a source that is not a block vector fails here, and one whose
			// blocks are not DirectIntegerVectorBlock fails at the assignment on line 33.
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			// Checked once up front because the loops below index dstArray directly; a destination
			// shorter than the source throws here, before any element is modified.
			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Re-read through the volatile accessors so each retry sees the latest block and
				// position; a plain re-read could return the same stale pair forever.
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			// The last argument is the log2 of the element size (4 bytes), so with srcLen = 10 the
			// scan covers 40 bytes past srcPos.
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			// Ends at the last full 16-byte group, four ints per pass: with srcLen = 10 the
			// unrolled loop handles 8 elements and the remaining loop the last 2.
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			// i counts elements and srcPos counts bytes; they must advance together (4 per pass
			// and 16 bytes per pass) or reads and writes drift apart.
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] += UNSAFE.getInt(srcPos);
				// Integer addition wraps on overflow with no error, as with any Java int
				// arithmetic.
				dstArray[i + 1] += UNSAFE.getInt(srcPos + 4L);
				dstArray[i + 2] += UNSAFE.getInt(srcPos + 8L);
				dstArray[i + 3] += UNSAFE.getInt(srcPos + 12L);

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] += UNSAFE.getInt(srcPos);
				srcPos += 4L;
			}
		} finally {
			// A null fence means nothing was acquired, so there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the source elements that are above zero; negatives contribute 0, so a source of
	 * {3, -2} added to {1, 1} gives {4, 1}.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] += Math.max(0, UNSAFE.getInt(srcPos));
				dstArray[i + 1] += Math.max(0, UNSAFE.getInt(srcPos + 4L));
				dstArray[i + 2] += Math.max(0, UNSAFE.getInt(srcPos + 8L));
				dstArray[i + 3] += Math.max(0, UNSAFE.getInt(srcPos + 12L));

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] += Math.max(0, UNSAFE.getInt(srcPos));
				srcPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the source elements below zero; positives contribute 0, so a source of {3, -2}
	 * added to {1, 1} gives {1, -1}.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] += Math.min(0, UNSAFE.getInt(srcPos));
				dstArray[i + 1] += Math.min(0, UNSAFE.getInt(srcPos + 4L));
				dstArray[i + 2] += Math.min(0, UNSAFE.getInt(srcPos + 8L));
				dstArray[i + 3] += Math.min(0, UNSAFE.getInt(srcPos + 12L));

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] += Math.min(0, UNSAFE.getInt(srcPos));
				srcPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts every source element from the destination element at the same index.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] -= UNSAFE.getInt(srcPos);
				dstArray[i + 1] -= UNSAFE.getInt(srcPos + 4L);
				dstArray[i + 2] -= UNSAFE.getInt(srcPos + 8L);
				dstArray[i + 3] -= UNSAFE.getInt(srcPos + 12L);

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] -= UNSAFE.getInt(srcPos);
				srcPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive source elements; negatives leave the destination unchanged.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] -= Math.max(0, UNSAFE.getInt(srcPos));
				dstArray[i + 1] -= Math.max(0, UNSAFE.getInt(srcPos + 4L));
				dstArray[i + 2] -= Math.max(0, UNSAFE.getInt(srcPos + 8L));
				dstArray[i + 3] -= Math.max(0, UNSAFE.getInt(srcPos + 12L));

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] -= Math.max(0, UNSAFE.getInt(srcPos));
				srcPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting the negative part raises the destination: a source of -2 turns a destination of
	 * 1 into 3.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] -= Math.min(0, UNSAFE.getInt(srcPos));
				dstArray[i + 1] -= Math.min(0, UNSAFE.getInt(srcPos + 4L));
				dstArray[i + 2] -= Math.min(0, UNSAFE.getInt(srcPos + 8L));
				dstArray[i + 3] -= Math.min(0, UNSAFE.getInt(srcPos + 12L));

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] -= Math.min(0, UNSAFE.getInt(srcPos));
				srcPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements; elements past srcLen keep their previous
	 * values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				dstArray[i] = UNSAFE.getInt(srcPos);
				dstArray[i + 1] = UNSAFE.getInt(srcPos + 4L);
				dstArray[i + 2] = UNSAFE.getInt(srcPos + 8L);
				dstArray[i + 3] = UNSAFE.getInt(srcPos + 12L);

				srcPos += 16L;
			}

			// Remaining loop
			for (; srcPos < maxPos; ++i) {
				dstArray[i] = UNSAFE.getInt(srcPos);
				srcPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Checked first, so vectors of different sizes return false without any cast or memory
			// read.
			if (source.size() != destination.size()) {
				return false;
			}
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			// Byte end of the source: srcLen << 2 is srcLen * 4 bytes. srcLen is widened to long
			// before the shift.
			long maxUnroll = srcPos + ((long) srcLen << 2);

			// Element by element comparison, stopping at the first difference
			for (int i = 0; srcPos < maxUnroll; i++) {
				if (UNSAFE.getInt(srcPos) != dstArray[i]) {
					return false;
				}
				
				srcPos += 4L;
			}
			
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Unlike the other operations, this one does not wait on a block that fails validation but
	 * hands off to slowApplyAsInt, which retries until the block is valid.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// If the pos is not valid, the block may be moving: fall back to the slow path
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// slow if slow, but correct
				slowApplyAsInt(source, destination, operator);
				// The slow path acquires its own fence and does the whole operation, so this call
				// has nothing left to do once it returns.
				return;
			}

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				applyOperation(i, operator, srcPos, dstArray);
				applyOperation(i + 1, operator, srcPos + 4L, dstArray);
				applyOperation(i + 2, operator, srcPos + 8L, dstArray);
				applyOperation(i + 3, operator, srcPos + 12L, dstArray);

				srcPos += 16L;
			}

			// The two ends are equal only when srcLen is a multiple of 4, in which case the
			// unrolled loop has covered every element.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstArray, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		// Only int operators are supported, since both vectors hold int elements.
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Same loop as applyAsInt, but it spins until the block and position validate rather than
	 * giving up on the first failure.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector) source;
			ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// As long as the pos is not valid, it means we either are unlucky (moving) or the next contains the needed value
			while (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				srcBlock = src.getBlockVolatile();
				srcPostion = src.getPositionVolatile();
			} 

			// First we get the initial position
			long srcPos = getPos(srcBlock, srcPostion, 2);
			
			int[] dstArray = dst.getUnderlying();
			
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Unrolled main loop
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				// Doing more than one operation may appear counterintuitive, but that's the key
				// The objective is to reduce the number of cache miss penalty as this scenario has no temporary benefit
				// Also, this way the allocation is separated from the memory fetching (hopefully)
				applyOperation(i, operator, srcPos, dstArray);
				applyOperation(i + 1, operator, srcPos + 4L, dstArray);
				applyOperation(i + 2, operator, srcPos + 8L, dstArray);
				applyOperation(i + 3, operator, srcPos + 12L, dstArray);

				srcPos += 16L;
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
	 * Reads the int at the absolute address srcPos; the caller must ensure that address lies
	 * within the validated source block.
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator, long srcPos, int[] dstArray) {
		dstArray[i] = operator.applyAsInt(dstArray[i], UNSAFE.getInt(srcPos));
	}

	/**
	 * Finishes the elements left after the unrolled loop, advancing the element index and the byte
	 * position together; it does nothing when srcPos is already at maxPos.
	 */
	protected static void doRemains(int i, IntBinaryOperator operator, long srcPos, int[] dstArray, long maxPos) {
		// Remaining loop
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstArray);
			srcPos += 4L;
			i++;
		}
	}
}
