/*
 * Implements element-wise binary operations between two vectors of doubles stored off-heap,
 * reading and writing each element through raw memory addresses. Every operation follows the same
 * path: take a fence from the parent binding, cast both vectors, check the destination against the
 * source length, obtain a block/position pair for each vector that passes validation, turn each
 * pair into a starting address, then walk both vectors in 32-byte steps of four doubles before
 * finishing the leftover elements one at a time. The fence is released in a finally block, so an
 * exception or early return still gives it back. The source length alone sets how many elements
 * are touched.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Processes double vectors in a 256 bits unrolled loop, with unsafe accesses.
 */
public class DirectDoubleToDirectDoubleVectorBinding extends AVectorBinding {
	/**
	 * Adds each source element into the matching destination element, so dst[i] becomes dst[i] +
	 * src[i]; destination elements beyond the source length are left untouched. Passing the same
	 * vector twice doubles every element, since each slot is read before it is written at the same
	 * offset.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		// The fence may come back null, which is why the finally block only releases a non-null
		// one; holding it spans the whole read-compute-write pass.
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			// Runs before any raw memory access, so a destination that fails the check for the
			// first srcLen elements throws before anything is written.
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Entered only when the cheap plain reads gave a mismatched block and position;
				// the loop keeps re-reading both through the volatile getters and has no retry
				// limit, so it returns only once a consistent pair is seen.
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// The shift of 3 is log2 of the 8-byte size of a double, so element index i sits at
			// the returned address plus i << 3; from here on only addresses are used.
			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			// maxPos bounds the tail loop and maxUnroll bounds the four-element loop; each
			// unrolled step reads offsets 0, 8, 16 and 24, so maxUnroll must leave room for all
			// four. For example, if 10 elements give maxUnroll at start + 64, two unrolled steps
			// cover elements 0 to 7 and the tail loop handles elements 8 and 9.
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			// Both cursors advance by the same 32 bytes each step, so the source and destination
			// elements stay paired by index even when the two vectors start at different
			// addresses.
			while (srcPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + UNSAFE.getDouble(srcPos));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) + UNSAFE.getDouble(srcPos + 8));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + UNSAFE.getDouble(srcPos + 16));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + UNSAFE.getDouble(srcPos + 24));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			// Picks up the elements the unrolled loop could not take as a full group of four, one
			// double (8 bytes) at a time, ending exactly at maxPos.
			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + UNSAFE.getDouble(srcPos));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			// Skipped when no fence was handed out, so releaseFence is never called with null.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source element: dst[i] += max(0, src[i]). With dst = 5,
	 * a source of 3 gives 8 and a source of -2 leaves 5.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				// Math.max(0d, x) turns any negative x into 0, so negatives contribute nothing; a
				// NaN source still reaches the sum because Math.max returns NaN.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0d, UNSAFE.getDouble(srcPos)));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) + Math.max(0d, UNSAFE.getDouble(srcPos + 8)));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + Math.max(0d, UNSAFE.getDouble(srcPos + 16)));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + Math.max(0d, UNSAFE.getDouble(srcPos + 24)));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0d, UNSAFE.getDouble(srcPos)));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source element: dst[i] += min(0, src[i]). With dst = 5,
	 * a source of -2 gives 3 and a source of 3 leaves 5.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				// Math.min(0d, x) turns any positive x into 0, so only negative source values
				// change the destination.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0d, UNSAFE.getDouble(srcPos)));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) + Math.min(0d, UNSAFE.getDouble(srcPos + 8)));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) + Math.min(0d, UNSAFE.getDouble(srcPos + 16)));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) + Math.min(0d, UNSAFE.getDouble(srcPos + 24)));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0d, UNSAFE.getDouble(srcPos)));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the matching destination element, dst[i] = dst[i] -
	 * src[i]; the order of operands is destination first, so swapping the vectors changes the sign
	 * of the result.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				// The destination value is read, reduced by the source value and written back to
				// the same address in one statement per element.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - UNSAFE.getDouble(srcPos));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) - UNSAFE.getDouble(srcPos + 8));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - UNSAFE.getDouble(srcPos + 16));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - UNSAFE.getDouble(srcPos + 24));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - UNSAFE.getDouble(srcPos));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each source element: dst[i] -= max(0, src[i]). With dst
	 * = 5, a source of 3 gives 2 and a source of -2 leaves 5.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				// Clamping with Math.max before subtracting keeps negative source values from
				// increasing the destination.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0d, UNSAFE.getDouble(srcPos)));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) - Math.max(0d, UNSAFE.getDouble(srcPos + 8)));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - Math.max(0d, UNSAFE.getDouble(srcPos + 16)));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - Math.max(0d, UNSAFE.getDouble(srcPos + 24)));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0d, UNSAFE.getDouble(srcPos)));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the negative part of each source element, dst[i] -= min(0, src[i]), which
	 * raises the destination by the size of each negative value. With dst = 5, a source of -2
	 * gives 7 and a source of 3 leaves 5.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				// Subtracting a value that is zero or negative can only keep or increase the
				// destination element.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0d, UNSAFE.getDouble(srcPos)));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(dstPos + 8) - Math.min(0d, UNSAFE.getDouble(srcPos + 8)));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16) - Math.min(0d, UNSAFE.getDouble(srcPos + 16)));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24) - Math.min(0d, UNSAFE.getDouble(srcPos + 24)));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0d, UNSAFE.getDouble(srcPos)));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values; the old destination
	 * contents are never read.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		final Object fence = acquireFence();

		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				// Plain raw stores of the loaded bits; no arithmetic is done, so each double, NaN
				// included, is written as read.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(srcPos));
				UNSAFE.putDouble(dstPos + 8, UNSAFE.getDouble(srcPos + 8));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(srcPos + 16));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(srcPos + 24));

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(srcPos));
				srcPos += 8;
				dstPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Returns true only when both vectors have the same size and every pair of elements has
	 * identical bit patterns after Double.doubleToLongBits.
	 */
	@Override
	public boolean equals(final IVector source, final IVector destination) {
		final Object fence = acquireFence();
		try {
			// Checked before the casts and before any memory access, so vectors of different sizes
			// are unequal without touching their storage.
			if (source.size() != destination.size()) {
				return false;
			}

			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			// Here the end address is computed directly as start + srcLen * 8 bytes rather than
			// through the unroll helpers, because the loop stops at the first mismatch and walks
			// one element per step. For 10 elements the bound is start + 80.
			final long maxUnroll = srcPos + ((long) srcLen << 3);

			while (srcPos < maxUnroll) {
				// Comparing the long bit patterns rather than the double values makes NaN equal to
				// NaN, since doubleToLongBits maps every NaN to one pattern, and makes 0.0 differ
				// from -0.0.
				if ((Double.doubleToLongBits(UNSAFE.getDouble(srcPos)) != Double.doubleToLongBits(UNSAFE.getDouble(dstPos)))) {
					return false;
				}
				srcPos += 8;
				dstPos += 8;
			}

			// Reached only when every element matched, including the case of two empty vectors,
			// where the loop never runs.
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Integer operators do not apply to double storage, so this binding rejects them outright
	 * instead of converting values.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Long operators are rejected in the same way as integer ones; only the double form is
	 * supported.
	 */
	@Override
	public void applyAsLong(final IVector source, final IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Applies a caller-supplied operator to every pair as dst[i] = operator(dst[i], src[i]).
	 * Unlike the arithmetic methods, it does not spin when a plain read yields an inconsistent
	 * block and position; it hands the whole call to slowApplyAsDouble instead.
	 */
	@Override
	public void applyAsDouble(final IVector source, final IVector destination, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, try to use safer path
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The fence taken above stays held while the slower path takes and releases its
				// own, and is released by the outer finally after this return.
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, try to use safer path
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				applyOperation(operator, srcPos, dstPos);
				applyOperation(operator, srcPos + 8, dstPos + 8);
				applyOperation(operator, srcPos + 16, dstPos + 16);
				applyOperation(operator, srcPos + 24, dstPos + 24);

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}
			// The tail is only run when the two bounds differ; when they are equal no elements
			// remain after the unrolled steps.
			if(maxPos!=maxUnroll) {
				doRemains(operator, srcPos, dstPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Float operators are rejected as well, so applyAsDouble is the only operator-based entry
	 * point this binding serves.
	 */
	@Override
	public void applyAsFloat(final IVector source, final IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ this.getClass().getName());
	}

	/**
	 * Slower form of applyAsDouble used when the first plain reads of block and position did not
	 * validate; it starts over with fresh reads and falls back to spinning on the volatile getters
	 * until both pairs agree.
	 */
	protected void slowApplyAsDouble(final IVector source, final IVector destination, DoubleBinaryOperator operator) {
		// This fence is separate from any held by the caller and is released in this method's own
		// finally block.
		final Object fence = acquireFence();
		try {
			// do the cast only once
			final IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// check if block & position are valid with regards to each other
			// if not, wait for volatile reads
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 4 * 8);

			while (srcPos < maxUnroll) {
				applyOperation(operator, srcPos, dstPos);
				applyOperation(operator, srcPos + 8, dstPos + 8);
				applyOperation(operator, srcPos + 16, dstPos + 16);
				applyOperation(operator, srcPos + 24, dstPos + 24);

				srcPos += 8 * 4;
				dstPos += 8 * 4;
			}

			if(maxPos!=maxUnroll) {
				doRemains(operator, srcPos, dstPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Passes the current destination value as the left operand and the source value as the right
	 * one, then stores the result back at the destination address. For operator (a, b) -> a * b
	 * with dst = 3 and src = 4, the destination becomes 12.
	 */
	protected static void applyOperation(final DoubleBinaryOperator operator, final long srcPos, final long dstPos) {
		UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos), UNSAFE.getDouble(srcPos)));
	}

	/**
	 * Handles the elements after the last full group of four, one 8-byte step at a time; the
	 * cursors are local copies, so the caller's positions are not moved.
	 */
	protected static void doRemains(DoubleBinaryOperator operator, long srcPos, long dstPos, final long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(operator, srcPos, dstPos);
			srcPos += 8;
			dstPos += 8;
		}
	}
}
