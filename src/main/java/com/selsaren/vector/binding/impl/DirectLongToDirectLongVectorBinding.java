/*
 * Performs element-wise arithmetic, copying, comparison and custom long operators between two
 * vectors whose elements are 64-bit longs held in off-heap memory, reading and writing them by raw
 * address through UNSAFE. Every operation takes the same path. It takes a stamp from acquireFence
 * and casts both vectors to block vectors. It has the destination check the index range for the
 * source length, then obtains a block and position pair for each side that passes
 * ABlockVector.validateBlock. getPos turns each pair into a start address, and both addresses are
 * walked in step, four longs per pass and then one at a time. The source length drives every loop,
 * the destination is changed in place, and int, double and float operators are rejected.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * An argument that is not an IBlockVector fails with ClassCastException at the cast, inside the
 * try, so the stamp is still released.
 */
public class DirectLongToDirectLongVectorBinding extends AVectorBinding {

	/**
	 * Adds source into destination element by element: destination[i] = destination[i] + source[i]
	 * for every i below the source size. Long addition wraps on overflow, so Long.MAX_VALUE + 1
	 * stores Long.MIN_VALUE. If both arguments are the same vector, each element is read before it
	 * is written, so every value doubles, 3 becoming 6.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		// The stamp may be null; the finally block releases it only when it is not null.
		final Object stamp = acquireFence();
		try {
			// Byte distance between neighbouring longs; its multiples address the four elements
			// handled in one unrolled pass.
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			// Only the source size is read; a destination longer than the source keeps its extra
			// elements untouched.
			final int srcLen = src.size();

			// Called before any raw write. The loops below write srcLen longs from destination
			// index 0 and do no bounds checks of their own.
			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			// The first read uses plain getters. Only when that pair fails validation does the
			// code switch to volatile reads, repeating until a pair validates; the loop has no
			// bound, so it spins for as long as validation keeps failing.
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			// Same read and validate step for the destination, done separately from the source, so
			// each side's pair is checked on its own.
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			// The shift 3 is log2 of 8, the byte size of a long; getPos turns each validated block
			// and position into the raw start address used by the loops.
			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			// maxPos bounds the single-step tail loop and maxUnroll bounds the four-at-a-time
			// loop. Both are measured on the source address, and the destination address simply
			// moves in step with it.
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			// Each pass handles four longs, 32 bytes, on both sides; whatever lies between
			// maxUnroll and maxPos is done one long at a time in the loop below.
			while (srcPos < maxUnroll) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + UNSAFE.getLong(srcPos));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(dstPos + addOffset) + UNSAFE.getLong(srcPos + addOffset));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(dstPos + addOffset * 2) + UNSAFE.getLong(srcPos + addOffset * 2));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(dstPos + addOffset * 3) + UNSAFE.getLong(srcPos + addOffset * 3));
				srcPos += 32L;
				dstPos += 32L;
			}
			// Tail loop, one long and 8 bytes per pass on each side.
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + UNSAFE.getLong(srcPos));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			// Released in finally, so the stamp is returned even when checkIndex or a cast throws.
			if (stamp != null) {
				releaseFence(stamp);
			}
		}

	}

	/**
	 * Adds only the positive part of each source value, because Math.max(0, s) turns negatives
	 * into 0. Example: destination 5 with source -3 stays 5, and with source 4 it becomes 9. Zero
	 * and negative sources leave the destination element unchanged.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				// The literal 0 is widened to long, so Math.max(long, long) is used and no value
				// is truncated.
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0, UNSAFE.getLong(srcPos)));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(dstPos + addOffset) + Math.max(0, UNSAFE.getLong(srcPos + addOffset)));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(dstPos + addOffset * 2) + Math.max(0, UNSAFE.getLong(srcPos + addOffset * 2)));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(dstPos + addOffset * 3) + Math.max(0, UNSAFE.getLong(srcPos + addOffset * 3)));
				srcPos += 32L;
				dstPos += 32L;
			}
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.max(0, UNSAFE.getLong(srcPos)));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Adds only the negative part of each source value, because Math.min(0, s) keeps negatives and
	 * maps positives to 0. Example: destination 5 with source -3 becomes 2, and with source 4 it
	 * stays 5.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0, UNSAFE.getLong(srcPos)));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(dstPos + addOffset) + Math.min(0, UNSAFE.getLong(srcPos + addOffset)));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(dstPos + addOffset * 2) + Math.min(0, UNSAFE.getLong(srcPos + addOffset * 2)));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(dstPos + addOffset * 3) + Math.min(0, UNSAFE.getLong(srcPos + addOffset * 3)));
				srcPos += 32L;
				dstPos += 32L;
			}
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) + Math.min(0, UNSAFE.getLong(srcPos)));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}

	}

	/**
	 * Subtracts source from destination in place: destination[i] = destination[i] - source[i],
	 * with long wrap-around, so Long.MIN_VALUE - 1 stores Long.MAX_VALUE. The destination is the
	 * minuend, so argument order matters, and passing the same vector for both zeroes every
	 * element.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - UNSAFE.getLong(srcPos));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(dstPos + addOffset) - UNSAFE.getLong(srcPos + addOffset));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(dstPos + addOffset * 2) - UNSAFE.getLong(srcPos + addOffset * 2));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(dstPos + addOffset * 3) - UNSAFE.getLong(srcPos + addOffset * 3));
				srcPos += 32L;
				dstPos += 32L;
			}
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - UNSAFE.getLong(srcPos));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}

	}

	/**
	 * Subtracts only positive source values, treating negatives as 0. Example: destination 5 with
	 * source 4 becomes 1, and with source -3 it stays 5.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0, UNSAFE.getLong(srcPos)));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(dstPos + addOffset) - Math.max(0, UNSAFE.getLong(srcPos + addOffset)));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(dstPos + addOffset * 2) - Math.max(0, UNSAFE.getLong(srcPos + addOffset * 2)));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(dstPos + addOffset * 3) - Math.max(0, UNSAFE.getLong(srcPos + addOffset * 3)));
				srcPos += 32L;
				dstPos += 32L;
			}
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.max(0, UNSAFE.getLong(srcPos)));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Subtracts only negative source values, which raises the destination. Example: destination 5
	 * with source -3 becomes 8, while source 4 leaves it at 5. Subtracting Long.MIN_VALUE wraps,
	 * because its negation does not fit in a long.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0, UNSAFE.getLong(srcPos)));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(dstPos + addOffset) - Math.min(0, UNSAFE.getLong(srcPos + addOffset)));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(dstPos + addOffset * 2) - Math.min(0, UNSAFE.getLong(srcPos + addOffset * 2)));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(dstPos + addOffset * 3) - Math.min(0, UNSAFE.getLong(srcPos + addOffset * 3)));
				srcPos += 32L;
				dstPos += 32L;
			}
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(dstPos) - Math.min(0, UNSAFE.getLong(srcPos)));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values. The destination is
	 * never read, elements past srcLen keep their values, and the copy runs forward from the
	 * lowest address.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(srcPos));
				UNSAFE.putLong(dstPos + addOffset, UNSAFE.getLong(srcPos + addOffset));
				UNSAFE.putLong(dstPos + addOffset * 2, UNSAFE.getLong(srcPos + addOffset * 2));
				UNSAFE.putLong(dstPos + addOffset * 3, UNSAFE.getLong(srcPos + addOffset * 3));
				srcPos += 32L;
				dstPos += 32L;
			}
			while (srcPos < maxPos) {
				UNSAFE.putLong(dstPos, UNSAFE.getLong(srcPos));
				srcPos += 8L;
				dstPos += 8L;
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}

	}

	/**
	 * Compares two vectors element by element. Unequal sizes return false before any cast or
	 * memory read. Otherwise the first differing long returns false, and reaching the end returns
	 * true, so two empty vectors are equal. Both early returns still pass through the finally
	 * block, which releases the stamp.
	 */
	@Override
	public boolean equals(final IVector source, final IVector destination) {
		final Object stamp = acquireFence();
		try {
			if (source.size() != destination.size()) {
				return false;
			}
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			// The end address is computed inline as start plus srcLen times 8, so 10 elements give
			// srcPos + 80. The cast to long binds before the shift, so a large size cannot
			// overflow int here.
			final long maxUnroll = srcPos + ((long) srcLen << 3);
			// No unrolling in this loop: one long per pass, so it can stop at the first mismatch.
			while (srcPos < maxUnroll) {
				if (UNSAFE.getLong(srcPos) != UNSAFE.getLong(dstPos)) {
					return false;
				}
				srcPos += 8L;
				dstPos += 8L;
			}
			return true;
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Always throws UnsupportedOperationException naming the runtime class; int operators are not
	 * offered for long elements.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

	/**
	 * Stores operator.applyAsLong(destination[i], source[i]) into each destination element. With
	 * (a, b) -> a * b, destination 3 and source 4 give 12. Unlike the other operations, this
	 * method does not retry here. If either first plain read fails validation, the whole operation
	 * is handed to slowApplyAsLong and this method returns.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, final LongBinaryOperator operator) {
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				// The handoff happens while this method still holds its stamp. slowApplyAsLong
				// takes a stamp of its own and rereads both sides from scratch, and this finally
				// block releases the outer stamp after it returns.
				slowApplyAsLong(source, destination, operator);
				return;
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				// The source validated but the destination did not; the slow path discards the
				// source pair found above and reads it again.
				slowApplyAsLong(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			while (srcPos < maxUnroll) {
				// The operator is called once per element in ascending address order, so an
				// operator with side effects sees the calls in that order.
				applyOperation(operator, srcPos, dstPos);
				applyOperation(operator, srcPos + addOffset, dstPos + addOffset);
				applyOperation(operator, srcPos + addOffset * 2, dstPos + addOffset * 2);
				applyOperation(operator, srcPos + addOffset * 3, dstPos + addOffset * 3);
				srcPos += 32L;
				dstPos += 32L;
			}
			// When the unrolled loop already reached maxPos, no tail call is made.
			if (maxPos != maxUnroll) {
				doRemains(operator, srcPos, dstPos, maxPos);
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Always throws UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

	/**
	 * Always throws UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "
				+ getClass().getName());
	}

	/**
	 * Slow version of applyAsLong if one of the source or destination blocks
	 * could not be validated on the first read
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, final LongBinaryOperator operator) {
		// Same walk as applyAsLong, but each side that fails its first validation spins on
		// volatile reads instead of handing off again. When called from applyAsLong, it runs
		// nested inside that method's stamp.
		final Object stamp = acquireFence();
		try {
			final long addOffset = 8L;
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>) source;
			final IBlockVector<DirectLongVectorBlock> dst = (IBlockVector<DirectLongVectorBlock>) destination;
			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);
			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPosition = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPosition = src.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}
			DirectLongVectorBlock dstBlock = dst.getBlock();
			long dstPosition = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPosition = dst.getPositionVolatile())) {
					// retry until block and position are read consistently
				}
			}

			long srcPos = getPos(srcBlock, srcPosition, 3);
			long dstPos = getPos(dstBlock, dstPosition, 3);
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen,
					3, 32);
			// The unrolled walk is the same as in applyAsLong and shares applyOperation and
			// doRemains, so a change to either helper affects both paths.
			while (srcPos < maxUnroll) {
				applyOperation(operator, srcPos, dstPos);
				applyOperation(operator, srcPos + addOffset, dstPos + addOffset);
				applyOperation(operator, srcPos + addOffset * 2, dstPos + addOffset * 2);
				applyOperation(operator, srcPos + addOffset * 3, dstPos + addOffset * 3);
				srcPos += 32L;
				dstPos += 32L;
			}
			if (maxPos != maxUnroll) {
				doRemains(operator, srcPos, dstPos, maxPos);
			}
		} finally {
			if (stamp != null) {
				releaseFence(stamp);
			}
		}
	}

	/**
	 * Perform a {@link LongBinaryOperator#applyAsLong(long, long)} operation
	 * 
	 * @param operator
	 *            the {@link LongBinaryOperator} to apply on both positions
	 * @param srcPos
	 *            the source position
	 * @param dstPos
	 *            the destination position
	 */
	protected static void applyOperation(LongBinaryOperator operator, long srcPos, long dstPos) {
		// The destination value is the operator's first argument and the source value its second.
		// For non-commutative operators the order matters: (a, b) -> a - b with destination 10 and
		// source 3 stores 7, not -7.
		UNSAFE.putLong(dstPos, operator.applyAsLong(UNSAFE.getLong(dstPos), UNSAFE.getLong(srcPos)));
	}

	/**
	 * Performs the operator for the remaining positions after the unrolling
	 * loop of four
	 * 
	 * @param operator
	 *            the {@link LongBinaryOperator} to apply
	 * @param srcPos
	 *            the current source position
	 * @param dstPos
	 *            the current destination position
	 * @param maxPos
	 *            the maximum position of the iteration.
	 */
	protected static void doRemains(LongBinaryOperator operator, long srcPos, long dstPos,
			final long maxPos) {
		// srcPos and dstPos are the caller's values passed by value, so advancing them here does
		// not move the caller's positions. The loop runs zero times when srcPos has already
		// reached maxPos.
		while (srcPos < maxPos) {
			applyOperation(operator, srcPos, dstPos);
			srcPos += 8L;
			dstPos += 8L;
		}
	}

}
