/*
 * Adds, subtracts, copies or combines the int elements of a block vector kept in raw memory into
 * the long elements of an array-backed block vector, element by element over the source length.
 * Each operation that does work follows the same path: take a fence, cast both vectors, have the
 * destination check the index range, obtain a block and position pair for each side that passes
 * validateBlock, then walk the source in 4-byte steps while the destination index advances by one.
 * A main loop handles four elements per pass and a tail finishes what is left before maxPos. The
 * fence, when one is returned, is released in a finally block, so it is freed even if a step
 * throws.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a {@link IBlockVector} with {@link DirectIntegerVectorBlock} to a {@link IBlockVector} with
 * {@link ArrayLongVector}.
 */
public class DirectIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source int, widened to long, to the destination element at the same index; for
	 * example destination 10 and source -3 leave 7. The int operand cannot overflow because it is
	 * widened before the sum, while the long addition itself wraps silently on overflow.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// acquireFence may return null, which is why the finally block tests the value before
		// releasing it.
		final Object fence = acquireFence();
		try {
			// Only the IBlockVector type is checked at runtime; the block type argument is erased,
			// so a block of another class surfaces as a ClassCastException where the result of
			// getBlock is assigned.
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			// The range from 0 to srcLen is handed to the destination's checkIndex before any
			// write, so it is tested while both vectors are still untouched.
			dst.checkIndex(0, srcLen);
			// The plain getters are tried first; only when the pair fails validateBlock are block
			// and position re-read through the volatile getters, repeating until a consistent pair
			// is seen. The loop has no other exit, so it keeps spinning for as long as the pair
			// stays invalid.
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// The destination pair is obtained the same way and independently of the source, so
			// each side may take the plain or the volatile route.
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			// srcPos is a raw address: every read below goes through UNSAFE.getInt at srcPos plus
			// a byte offset, and each element consumes 4 bytes.
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			// The destination is addressed by element index rather than bytes, so dstBlockAddr + i
			// names the element paired with the int at srcPos; the source cursor moves 4 per
			// element while i moves 1.
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			// The unrolled loop stops at maxUnroll and the tail continues to maxPos; if maxUnroll
			// were 32 bytes past the start and maxPos 40, elements 0 to 7 would pass through the
			// unrolled loop and elements 8 and 9 through the tail.
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			// Each pass reads four consecutive ints at offsets 0, 4, 8 and 12 and updates
			// destination elements i to i+3, then moves 16 bytes and 4 indexes so both cursors
			// stay in step.
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + UNSAFE.getInt(srcPos));
				dstBlock.writeLong(dstBlockAddr + i + 1, dstBlock.readLong(dstBlockAddr + i + 1) + UNSAFE.getInt(srcPos + 4));
				dstBlock.writeLong(dstBlockAddr + i + 2, dstBlock.readLong(dstBlockAddr + i + 2) + UNSAFE.getInt(srcPos + 8));
				dstBlock.writeLong(dstBlockAddr + i + 3, dstBlock.readLong(dstBlockAddr + i + 3) + UNSAFE.getInt(srcPos + 12));
				srcPos += 16;
				i += 4;
			}
			// The tail picks up where the unrolled loop stopped, one int and one element at a
			// time; i is not reset, so it continues from the last unrolled index.
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + UNSAFE.getInt(srcPos));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source int: Math.max(0, v) turns -5 into 0 and keeps 7,
	 * so destination 10 stays 10 for -5 and becomes 17 for 7. Elements paired with negative source
	 * values are still read and written back, just unchanged.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			// Cursor setup is identical to plus; only the clamping in the loop bodies differs.
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + Math.max(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeLong(dstBlockAddr + i + 1, dstBlock.readLong(dstBlockAddr + i + 1) + Math.max(0, UNSAFE.getInt(srcPos + 4)));
				dstBlock.writeLong(dstBlockAddr + i + 2, dstBlock.readLong(dstBlockAddr + i + 2) + Math.max(0, UNSAFE.getInt(srcPos + 8)));
				dstBlock.writeLong(dstBlockAddr + i + 3, dstBlock.readLong(dstBlockAddr + i + 3) + Math.max(0, UNSAFE.getInt(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}
			// The tail applies the same clamping, so elements handled here and in the unrolled
			// loop are treated alike.
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + Math.max(0, UNSAFE.getInt(srcPos)));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source int: Math.min(0, v) keeps -3 and turns 4 into 0,
	 * so destination 10 becomes 7 for -3 and stays 10 for 4. A zero source contributes nothing
	 * here or in the positive variant.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + Math.min(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeLong(dstBlockAddr + i + 1, dstBlock.readLong(dstBlockAddr + i + 1) + Math.min(0, UNSAFE.getInt(srcPos + 4)));
				dstBlock.writeLong(dstBlockAddr + i + 2, dstBlock.readLong(dstBlockAddr + i + 2) + Math.min(0, UNSAFE.getInt(srcPos + 8)));
				dstBlock.writeLong(dstBlockAddr + i + 3, dstBlock.readLong(dstBlockAddr + i + 3) + Math.min(0, UNSAFE.getInt(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) + Math.min(0, UNSAFE.getInt(srcPos)));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each widened source int from the destination element: destination 10 with source 4
	 * gives 6, with source -4 gives 14. The result is always destination minus source, never the
	 * reverse.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - UNSAFE.getInt(srcPos));
				dstBlock.writeLong(dstBlockAddr + i + 1, dstBlock.readLong(dstBlockAddr + i + 1) - UNSAFE.getInt(srcPos + 4));
				dstBlock.writeLong(dstBlockAddr + i + 2, dstBlock.readLong(dstBlockAddr + i + 2) - UNSAFE.getInt(srcPos + 8));
				dstBlock.writeLong(dstBlockAddr + i + 3, dstBlock.readLong(dstBlockAddr + i + 3) - UNSAFE.getInt(srcPos + 12));
				srcPos += 16;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - UNSAFE.getInt(srcPos));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values; Math.max(0, v) maps negatives to 0, so destination 10
	 * with source 3 gives 7 while source -3 leaves 10.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - Math.max(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeLong(dstBlockAddr + i + 1, dstBlock.readLong(dstBlockAddr + i + 1) - Math.max(0, UNSAFE.getInt(srcPos + 4)));
				dstBlock.writeLong(dstBlockAddr + i + 2, dstBlock.readLong(dstBlockAddr + i + 2) - Math.max(0, UNSAFE.getInt(srcPos + 8)));
				dstBlock.writeLong(dstBlockAddr + i + 3, dstBlock.readLong(dstBlockAddr + i + 3) - Math.max(0, UNSAFE.getInt(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - Math.max(0, UNSAFE.getInt(srcPos)));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative source values, which raises the destination: Math.min(0, v) keeps
	 * -3, so 10 - (-3) = 13, while a positive 5 becomes 0 and leaves 10. Apart from long
	 * wraparound, destination elements here only grow or stay equal.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - Math.min(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeLong(dstBlockAddr + i + 1, dstBlock.readLong(dstBlockAddr + i + 1) - Math.min(0, UNSAFE.getInt(srcPos + 4)));
				dstBlock.writeLong(dstBlockAddr + i + 2, dstBlock.readLong(dstBlockAddr + i + 2) - Math.min(0, UNSAFE.getInt(srcPos + 8)));
				dstBlock.writeLong(dstBlockAddr + i + 3, dstBlock.readLong(dstBlockAddr + i + 3) - Math.min(0, UNSAFE.getInt(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, dstBlock.readLong(dstBlockAddr + i) - Math.min(0, UNSAFE.getInt(srcPos)));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites destination elements 0 to srcLen-1 with the source ints widened to long; widening
	 * sign-extends, so -1 becomes -1L, and destination values are never read. Destination elements
	 * at srcLen and beyond are not touched.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			long srcPos = this.getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = this.getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = this.getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeLong(dstBlockAddr + i, UNSAFE.getInt(srcPos));
				dstBlock.writeLong(dstBlockAddr + i + 1, UNSAFE.getInt(srcPos + 4));
				dstBlock.writeLong(dstBlockAddr + i + 2, UNSAFE.getInt(srcPos + 8));
				dstBlock.writeLong(dstBlockAddr + i + 3, UNSAFE.getInt(srcPos + 12));
				srcPos += 16;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeLong(dstBlockAddr + i, UNSAFE.getInt(srcPos));
				srcPos += 4;
				++i;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Returns false for any pair without reading either vector.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	/**
	 * Throws UnsupportedOperationException naming the runtime class; of the operator-based
	 * operations, only the long one is carried out by this binding.
	 */
	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Combines each destination element with the matching source int through the operator, called
	 * as operator(current destination value, source int widened to long), and stores the result
	 * back; Long::sum reproduces plus and (d, s) -> s reproduces copyFrom. Unlike the other
	 * operations it does not spin on an invalid pair itself.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Fall back to the path that re-reads the blocks with volatile semantics
				slowApplyAsLong(source, destination, operator);
				// slowApplyAsLong takes its own fence while this one is still held; returning
				// passes through the finally block, so the outer fence is released only after the
				// inner one.
				return;
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// The destination check falls back the same way; nothing has been written yet, so the
			// restart repeats no element.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsLong(source, destination, operator);
				return;
			}
			// Cursor setup matches the other operations; operator calls replace the inline
			// arithmetic.
			long srcPos = getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 4, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 12, dstBlock, dstBlockAddr);
				srcPos += 16;
				i += 4;
			}
			// The tail runs only when maxPos differs from maxUnroll; when the two bounds coincide
			// the unrolled loop has already stopped at maxPos.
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
	 * Not supported here; throws on every call.
	 */
	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Float operators are not supported either and always throw.
	 */
	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same traversal as applyAsLong but with no fallback: an invalid pair on either side is
	 * re-read through the volatile getters until validateBlock accepts it, so the call spins while
	 * a vector stays invalid. applyAsLong enters it after a failed check, and being protected it
	 * can also be called from subclasses.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 4, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 12, dstBlock, dstBlockAddr);
				srcPos += 16;
				i += 4;
			}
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
	 * Updates one element: reads destination index dstBlockAddr + i, passes it with the int at
	 * srcPos to the operator as (destination, source), and writes the long result to the same
	 * index. The caller supplies srcPos already offset for that element, e.g. srcPos + 8 together
	 * with i + 2.
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator operator, long srcPos, ArrayLongVector dstBlock, final int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), UNSAFE.getInt(srcPos)));
	}

	/**
	 * Finishes the elements left after the unrolled loop, one 4-byte read and one index at a time,
	 * until srcPos reaches maxPos. i and srcPos are parameters, so advancing them here leaves the
	 * caller's copies unchanged.
	 */
	protected static void doRemains(int i, final LongBinaryOperator operator, long srcPos, ArrayLongVector dstBlock, final int dstBlockAddr, final long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
			srcPos += 4;
			++i;
		}
	}

}
