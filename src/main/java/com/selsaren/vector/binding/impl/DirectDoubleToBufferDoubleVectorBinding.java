/*
 * Performs element-wise arithmetic, copying, comparison and operator application between two
 * vectors. The source vector's doubles are read straight from native memory through UNSAFE at byte
 * addresses. The destination vector's doubles are read and written through a buffer block by
 * element index. Each operation takes a fence, resolves a valid block and position for both
 * vectors (plain reads first, then spinning on volatile reads), turns them into a source byte
 * address and a destination element offset, and walks the source in 8-byte steps while the
 * destination index advances by one. Most loops handle four elements per pass and then finish the
 * rest one at a time, and the fence is released in a finally block. Only the source length bounds
 * the loops, so destination elements past it keep their values, and integer, long and float
 * operator application are rejected.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a direct-memory double source and a buffer-backed double destination; every mutating
 * operation changes the destination in place and leaves the source untouched.
 */
public class DirectDoubleToBufferDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, dst[k] += src[k]; for
	 * example, source {1, 2} onto destination {10, 20, 30} gives {11, 22, 30}.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence may be null, which the finally block checks; it is taken before the try so
		// that a failure inside acquireFence leaves nothing to release.
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			// At run time these casts check only the IBlockVector type, since the generic block
			// types are unchecked; a vector with another block kind fails later, when getBlock's
			// result is assigned to srcBlock or dstBlock.
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			// Range check on the destination for srcLen elements from index 0, made before
			// anything is written; the destination may be longer than the source.
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			// Block and position are read as a pair and validateBlock decides whether they match;
			// the volatile reads are used only when this plainly read pair fails.
			srcPostion = src.getPosition();
			// The spin has no limit, so the call does not go on until a validating pair is seen,
			// and the fence stays held the whole time.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			// The destination pair is resolved on its own, after the source, with the same
			// plain-then-volatile sequence.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			// srcPos is a raw byte address into native memory; the shift of 3 passed here is the
			// same one equals applies to srcLen to get a byte length, one double being 8 bytes.
			long srcPos = getPos(srcBlock, srcPostion, 3);
			// dstBlockAddr is in element units, not bytes: the loops add the element index i to
			// it, one per double, while srcPos moves 8 bytes per double.
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// maxPos ends the tail loop and maxUnroll ends the four-at-a-time loop; 32 is the
			// bytes one unrolled pass consumes, four doubles of 8 bytes each.
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			// Example: with srcLen = 10 the source spans 80 bytes; if maxUnroll lies 64 bytes past
			// the start, the unrolled loop runs twice (i reaches 8) and the tail loop handles
			// elements 8 and 9.
			int i = 0;
			while (srcPos < maxUnroll) {
				// Each line reads the destination at i + k, adds the source double at srcPos + 8k
				// and writes the sum back; i and srcPos must advance together (4 elements, 32
				// bytes) or the two sides fall out of step.
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + UNSAFE.getDouble(srcPos));
				dstBlock.writeDouble(dstBlockAddr + i + 1, dstBlock.readDouble(dstBlockAddr + i + 1) + UNSAFE.getDouble(srcPos + 8L));
				dstBlock.writeDouble(dstBlockAddr + i + 2, dstBlock.readDouble(dstBlockAddr + i + 2) + UNSAFE.getDouble(srcPos + 16L));
				dstBlock.writeDouble(dstBlockAddr + i + 3, dstBlock.readDouble(dstBlockAddr + i + 3) + UNSAFE.getDouble(srcPos + 24L));

				srcPos += 32L;
				i += 4;
			}

			// Finishes the elements left over after the unrolled passes, one double per pass, with
			// the same 1-to-8 pairing of index and address.
			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + UNSAFE.getDouble(srcPos));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			// A null fence means nothing was acquired; because this sits in finally, release also
			// happens when a check or read throws.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source element, since Math.max(0, x) turns negatives
	 * into 0; destination 1.0 with source -2.5 stays 1.0, while source 3.0 makes it 4.0.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			while (srcPos < maxUnroll) {
				// Math.max returns NaN when either argument is NaN, so a NaN source element still
				// turns the destination element into NaN.
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + Math.max(0D, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1, dstBlock.readDouble(dstBlockAddr + i + 1) + Math.max(0D, UNSAFE.getDouble(srcPos + 8L)));
				dstBlock.writeDouble(dstBlockAddr + i + 2, dstBlock.readDouble(dstBlockAddr + i + 2) + Math.max(0D, UNSAFE.getDouble(srcPos + 16L)));
				dstBlock.writeDouble(dstBlockAddr + i + 3, dstBlock.readDouble(dstBlockAddr + i + 3) + Math.max(0D, UNSAFE.getDouble(srcPos + 24L)));

				srcPos += 32L;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + Math.max(0D, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source element, since Math.min(0, x) turns positives
	 * into 0; destination 5.0 with source 2.0 stays 5.0, and with source -2.0 it becomes 3.0.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + Math.min(0D, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1, dstBlock.readDouble(dstBlockAddr + i + 1) + Math.min(0D, UNSAFE.getDouble(srcPos + 8L)));
				dstBlock.writeDouble(dstBlockAddr + i + 2, dstBlock.readDouble(dstBlockAddr + i + 2) + Math.min(0D, UNSAFE.getDouble(srcPos + 16L)));
				dstBlock.writeDouble(dstBlockAddr + i + 3, dstBlock.readDouble(dstBlockAddr + i + 3) + Math.min(0D, UNSAFE.getDouble(srcPos + 24L)));

				srcPos += 32L;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + Math.min(0D, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index, with the
	 * destination as the minuend; source {1, 2} and destination {10, 20} give {9, 18}.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			// The source address and destination offset are derived only after both pairs have
			// validated, so each comes from a matching block and position.
			long srcPos = getPos(srcBlock, srcPostion, 3);

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - UNSAFE.getDouble(srcPos));
				dstBlock.writeDouble(dstBlockAddr + i + 1, dstBlock.readDouble(dstBlockAddr + i + 1) - UNSAFE.getDouble(srcPos + 8L));
				dstBlock.writeDouble(dstBlockAddr + i + 2, dstBlock.readDouble(dstBlockAddr + i + 2) - UNSAFE.getDouble(srcPos + 16L));
				dstBlock.writeDouble(dstBlockAddr + i + 3, dstBlock.readDouble(dstBlockAddr + i + 3) - UNSAFE.getDouble(srcPos + 24L));

				srcPos += 32L;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - UNSAFE.getDouble(srcPos));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values: destination 4.0 minus max(0, 1.5) gives 2.5, while a
	 * source of -1.5 subtracts 0 and leaves 4.0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - Math.max(0D, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1, dstBlock.readDouble(dstBlockAddr + i + 1) - Math.max(0D, UNSAFE.getDouble(srcPos + 8L)));
				dstBlock.writeDouble(dstBlockAddr + i + 2, dstBlock.readDouble(dstBlockAddr + i + 2) - Math.max(0D, UNSAFE.getDouble(srcPos + 16L)));
				dstBlock.writeDouble(dstBlockAddr + i + 3, dstBlock.readDouble(dstBlockAddr + i + 3) - Math.max(0D, UNSAFE.getDouble(srcPos + 24L)));

				srcPos += 32L;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - Math.max(0D, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting the negative part raises the destination: destination 1.0 with source -2.0
	 * becomes 1.0 - (-2.0) = 3.0, and positive source values subtract 0.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - Math.min(0D, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1, dstBlock.readDouble(dstBlockAddr + i + 1) - Math.min(0D, UNSAFE.getDouble(srcPos + 8L)));
				dstBlock.writeDouble(dstBlockAddr + i + 2, dstBlock.readDouble(dstBlockAddr + i + 2) - Math.min(0D, UNSAFE.getDouble(srcPos + 16L)));
				dstBlock.writeDouble(dstBlockAddr + i + 3, dstBlock.readDouble(dstBlockAddr + i + 3) - Math.min(0D, UNSAFE.getDouble(srcPos + 24L)));

				srcPos += 32L;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - Math.min(0D, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values without reading the
	 * old destination values; later destination elements are left as they were.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			while (srcPos < maxUnroll) {
				// Here the old value is not read, so unlike the arithmetic methods the result does
				// not depend on what the destination held.
				dstBlock.writeDouble(dstBlockAddr + i, UNSAFE.getDouble(srcPos));
				dstBlock.writeDouble(dstBlockAddr + i + 1, UNSAFE.getDouble(srcPos + 8L));
				dstBlock.writeDouble(dstBlockAddr + i + 2, UNSAFE.getDouble(srcPos + 16L));
				dstBlock.writeDouble(dstBlockAddr + i + 3, UNSAFE.getDouble(srcPos + 24L));

				srcPos += 32L;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeDouble(dstBlockAddr + i, UNSAFE.getDouble(srcPos));
				srcPos += 8L;
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reports whether both vectors have the same size and the same bit pattern in every element,
	 * stopping at the first difference.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			// This return sits inside the try, so the fence acquired above is still released by
			// the finally.
			if (source.size() != destination.size()) {
				return false;
			}
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// There is no unrolling here; the end address is srcLen doubles of 8 bytes past the
			// start, so srcLen = 3 gives srcPos + 24.
			final long maxUnroll = srcPos + ((long) srcLen << 3);

			int i = 0;
			while (srcPos < maxUnroll) {
				// doubleToLongBits compares bit patterns rather than numeric values: every NaN
				// maps to one canonical pattern, so any NaN matches any NaN, while 0.0 and -0.0
				// count as different, unlike ==.
				if (Double.doubleToLongBits(UNSAFE.getDouble(srcPos)) != Double
						.doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i))) {
					return false;
				}
				srcPos += 8L;
				i += 1;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Always throws UnsupportedOperationException, because this binding applies only double
	 * operators.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Always throws; long operators are not supported by this binding.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Replaces each of the first srcLen destination elements with operator(destination, source).
	 * Unlike the other operations, it does not spin when a pair fails validation; it hands the
	 * whole call to slowApplyAsDouble, which starts over.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {

		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// slowApplyAsDouble takes and releases its own fence, and the fence taken here is
				// released by the finally after that call returns.
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			// A destination failure also restarts from scratch, so the already-validated source
			// pair is read again inside slowApplyAsDouble.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			// Main loop
			int i = 0;
			// Each call gets the element index i + k and its source address srcPos + 8k; the
			// operator runs once per element in ascending index order.
			while (srcPos < maxUnroll) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 8L, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 16L, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 24L, dstBlock, dstBlockAddr);
				srcPos += 32L;
				i += 4;
			}

			// Do remains
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Always throws; float operators are not supported by this binding.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Fallback of {@link #applyAsDouble} when a block could not be validated: spins on volatile
	 * accesses until both blocks are valid.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {

		// Follows the same sequence as the fast path, but both pairs go through the spinning
		// resolution, so this method never delegates again.
		final Object fence = acquireFence();
		DirectDoubleVectorBlock srcBlock;
		BufferDoubleVectorBlock dstBlock;
		try {
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			long dstPostion;
			long srcPostion;

			// Try getting the block & position using classic access
			srcBlock = src.getBlock();
			srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The classic access did not give a valid block: spin on volatile access until it does
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
					// NOP
				}
			}

			// Same for destination
			dstBlock = dst.getBlock();
			dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
					// NOP
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			// Main loop
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);

				applyOperation(i + 1, operator, srcPos + 8L, dstBlock, dstBlockAddr);

				applyOperation(i + 2, operator, srcPos + 16L, dstBlock, dstBlockAddr);

				applyOperation(i + 3, operator, srcPos + 24L, dstBlock, dstBlockAddr);

				srcPos += 32L;
				i += 4;
			}

			// Do remains
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads destination element dstBlockAddr + i and passes it as the operator's first argument,
	 * with the source double at srcPos as the second, then writes the result back to the same
	 * index. With (a, b) -> a - b, destination 3.0 and source 2.0 give 1.0, so argument order
	 * matters.
	 */
	protected static void applyOperation(
			int i,
			DoubleBinaryOperator operator,
			long srcPos,
			BufferDoubleVectorBlock dstBlock,
			int dstBlockAddr) {
		dstBlock.writeDouble(
				dstBlockAddr + i,
				operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), UNSAFE.getDouble(srcPos)));
	}

	/**
	 * Applies the operator one element at a time from index i and address srcPos until srcPos
	 * reaches maxPos; i and srcPos are parameters, so the caller's own counters are not advanced.
	 */
	protected static void doRemains(
			int i,
			DoubleBinaryOperator operator,
			long srcPos,
			BufferDoubleVectorBlock dstBlock,
			int dstBlockAddr,
			long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);

			srcPos += 8L;
			i += 1;
		}
	}

}
