/*
 * Adds, subtracts, copies, compares or combines through an IntBinaryOperator, element by element,
 * two int vectors: the source is read by raw address out of its direct block and the destination
 * block is read and written by element index. Every operation follows one order: take a fence,
 * cast both vectors to block vectors, check the destination against the source's length, get a
 * block and position for each side that ABlockVector.validateBlock accepts, turn them into a
 * source byte address and a destination element offset, then walk four elements per pass and
 * finish the rest one at a time. The fence is released in a finally clause whenever it is
 * non-null, so it is let go on normal return, early return and exception alike. applyAsInt shares
 * applyOperation and doRemains with slowApplyAsInt, which it calls when a first, plain read gives
 * a block that is not accepted.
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
 * {@link IVectorBinding} from a QFS direct {@link DirectIntegerVectorBlock} to a {@link BufferIntegerVectorBlock}.
 */
public class DirectIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	// TODO: check against int overflow

	@Override
	public void plus(final IVector src, final IVector dst) {
		// Adds each source int to the destination int at the same index, in place; the sums use
		// Java int arithmetic, so a result beyond the int range wraps. The fence is taken before
		// the casts so the finally clause covers a failing cast too; the generic argument of the
		// cast is not checked at run time, so a block of another class only fails with
		// ClassCastException where getBlock is assigned below.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			// The source length drives both loops; the destination only has to accept that range,
			// so destination elements at index length and beyond are left untouched.
			final int length = _src.size();
			// If this check throws, nothing has been read or written yet, and the finally clause
			// still releases the fence.
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			// The first read uses the plain getters; only when validateBlock rejects that pair
			// does the loop run, rereading block and position through the volatile getters and
			// retrying until a pair read together is accepted.
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			// Same two-step read for the destination, done after the source so that each side's
			// pair is checked on its own.
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			// The 2 passed here and to getMaxPos and getMaxUnroll matches the length << 2 used in
			// equals, where it turns an int count into a byte count at four bytes per int.
			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			// Unlike srcPos, which is a byte address, dstBlockAddr is an element offset within the
			// destination block: below, i grows by one per element and is added to it directly.
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			// The unrolled loop runs while srcPos < maxUnroll and the tail loop while srcPos <
			// maxPos, so between them each source address up to maxPos is visited once, provided
			// maxUnroll lies a multiple of 16 bytes past the start and not beyond maxPos.
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			// For element k, srcPos is the start plus 4 * k and i is k, so the byte cursor and the
			// element index advance in step.
			int i = 0;
			// Each pass handles four consecutive ints: destination element i + j pairs with the
			// source int at srcPos + j * 4, for j from 0 to 3.
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + UNSAFE.getInt(srcPos));
				dstBlock.writeInt(dstBlockAddr + i + 1, dstBlock.readInt(dstBlockAddr + i + 1) + UNSAFE.getInt(srcPos + Integer.BYTES));
				dstBlock.writeInt(dstBlockAddr + i + 2, dstBlock.readInt(dstBlockAddr + i + 2) + UNSAFE.getInt(srcPos + 2 * Integer.BYTES));
				dstBlock.writeInt(dstBlockAddr + i + 3, dstBlock.readInt(dstBlockAddr + i + 3) + UNSAFE.getInt(srcPos + 3 * Integer.BYTES));
				// Sixteen bytes, that is four ints of four bytes each; Integer.BYTES *
				// Integer.BYTES gives 16 only because an int is four bytes wide.
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				// Four elements, matching the four writes above; Integer.BYTES is used as the
				// count 4 here, not as a byte step, since i counts elements.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			// Picks up at whatever srcPos the unrolled loop stopped on and takes one int at a
			// time. Example: for length 10 the source spans 40 bytes; if maxUnroll sits 32 bytes
			// in, two unrolled passes cover elements 0 to 7 and this loop covers 8 and 9.
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + UNSAFE.getInt(srcPos));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			// acquireFence may return null; only a non-null fence is handed to releaseFence.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as plus, but each source value passes through Math.max(0, v) first, so only
	 * positive values count. Example: destination 5 with source 7 becomes 12, with source -3 stays
	 * 5.
	 */
	@Override
	public void plusPositiveValues(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + Math.max(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + i + 1, dstBlock.readInt(dstBlockAddr + i + 1) + Math.max(0, UNSAFE.getInt(srcPos + Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 2, dstBlock.readInt(dstBlockAddr + i + 2) + Math.max(0, UNSAFE.getInt(srcPos + 2 * Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 3, dstBlock.readInt(dstBlockAddr + i + 3) + Math.max(0, UNSAFE.getInt(srcPos + 3 * Integer.BYTES)));
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			// The tail applies the same clamp, so the result for an element does not depend on
			// which loop reaches it.
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + Math.max(0, UNSAFE.getInt(srcPos)));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as plus with Math.min(0, v), so only negative source values count. Example:
	 * destination 5 with source -3 becomes 2, with source 7 stays 5.
	 */
	@Override
	public void plusNegativeValues(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + Math.min(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + i + 1, dstBlock.readInt(dstBlockAddr + i + 1) + Math.min(0, UNSAFE.getInt(srcPos + Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 2, dstBlock.readInt(dstBlockAddr + i + 2) + Math.min(0, UNSAFE.getInt(srcPos + 2 * Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 3, dstBlock.readInt(dstBlockAddr + i + 3) + Math.min(0, UNSAFE.getInt(srcPos + 3 * Integer.BYTES)));
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + Math.min(0, UNSAFE.getInt(srcPos)));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source int from the destination int, with the destination as the left
	 * operand. Example: destination 5 with source 7 becomes -2.
	 */
	@Override
	public void minus(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - UNSAFE.getInt(srcPos));
				dstBlock.writeInt(dstBlockAddr + i + 1, dstBlock.readInt(dstBlockAddr + i + 1) - UNSAFE.getInt(srcPos + Integer.BYTES));
				dstBlock.writeInt(dstBlockAddr + i + 2, dstBlock.readInt(dstBlockAddr + i + 2) - UNSAFE.getInt(srcPos + 2 * Integer.BYTES));
				dstBlock.writeInt(dstBlockAddr + i + 3, dstBlock.readInt(dstBlockAddr + i + 3) - UNSAFE.getInt(srcPos + 3 * Integer.BYTES));
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - UNSAFE.getInt(srcPos));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values, each clamped by Math.max(0, v). Example: destination
	 * 5 with source 7 becomes -2, with source -3 stays 5.
	 */
	@Override
	public void minusPositiveValues(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - Math.max(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + i + 1, dstBlock.readInt(dstBlockAddr + i + 1) - Math.max(0, UNSAFE.getInt(srcPos + Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 2, dstBlock.readInt(dstBlockAddr + i + 2) - Math.max(0, UNSAFE.getInt(srcPos + 2 * Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 3, dstBlock.readInt(dstBlockAddr + i + 3) - Math.max(0, UNSAFE.getInt(srcPos + 3 * Integer.BYTES)));
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - Math.max(0, UNSAFE.getInt(srcPos)));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only negative source values, each clamped by Math.min(0, v); subtracting a
	 * negative raises the destination. Example: destination 5 with source -3 becomes 8, with
	 * source 7 stays 5.
	 */
	@Override
	public void minusNegativeValues(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - Math.min(0, UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + i + 1, dstBlock.readInt(dstBlockAddr + i + 1) - Math.min(0, UNSAFE.getInt(srcPos + Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 2, dstBlock.readInt(dstBlockAddr + i + 2) - Math.min(0, UNSAFE.getInt(srcPos + 2 * Integer.BYTES)));
				dstBlock.writeInt(dstBlockAddr + i + 3, dstBlock.readInt(dstBlockAddr + i + 3) - Math.min(0, UNSAFE.getInt(srcPos + 3 * Integer.BYTES)));
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - Math.min(0, UNSAFE.getInt(srcPos)));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first length destination elements with the source values and never reads the
	 * destination, so their old contents do not affect the result; elements past length are kept.
	 */
	@Override
	public void copyFrom(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			// No read of the destination here, unlike the arithmetic methods, so each pass costs
			// four source reads and four writes.
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr + i, UNSAFE.getInt(srcPos));
				dstBlock.writeInt(dstBlockAddr + i + 1, UNSAFE.getInt(srcPos + Integer.BYTES));
				dstBlock.writeInt(dstBlockAddr + i + 2, UNSAFE.getInt(srcPos + 2 * Integer.BYTES));
				dstBlock.writeInt(dstBlockAddr + i + 3, UNSAFE.getInt(srcPos + 3 * Integer.BYTES));
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, UNSAFE.getInt(srcPos));
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares sizes first through the IVector interface, before any cast, so vectors of different
	 * sizes return false without touching either block; that return sits inside try, so the fence
	 * is still released.
	 */
	@Override
	public boolean equals(final IVector src, final IVector dst) {
		final Object fence = acquireFence();
		try {
			final int length = src.size();
			if (length != dst.size()) {
				return false;
			}

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			// The sizes are equal at this point, so this check is against the destination's own
			// length.
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			// End address of the source: length << 2 is length * 4 bytes. The shift is done in long,
			// so any int length fits.
			final long maxUnroll = srcPos + ((long) length << 2);

			// Not unrolled: one int per pass up to the end address above, leaving at the first
			// index whose two values differ.
			int i = 0;
			while (srcPos < maxUnroll) {
				// A plain int comparison of the raw source value against the destination element
				// at the same index.
				if (UNSAFE.getInt(srcPos) != dstBlock.readInt(dstBlockAddr + i)) {
					return false;
				}
				srcPos += Integer.BYTES;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only when every one of the length pairs matched; with length 0 the loop body
		// never runs and the vectors count as equal.
		return true;
	}

	/**
	 * The operator receives the old destination value as its left operand and the source value as
	 * its right. Unlike the other methods, this one does not spin when a first plain read of a
	 * block is rejected; it hands the whole call to slowApplyAsInt.
	 */
	@Override
	public void applyAsInt(final IVector src, final IVector dst, final IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				// slowApplyAsInt takes its own fence and redoes the size check while this method's
				// fence is still held; this method's finally clause releases the outer one once
				// the call returns.
				slowApplyAsInt(src, dst, operator);
				return;
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				// Same fallback for the destination; slowApplyAsInt starts both reads over, even
				// though the source block was accepted just above.
				slowApplyAsInt(src, dst, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				// Each call writes operator(old destination, source) back to destination element
				// i; the four calls run in index order, so the operator sees elements in ascending
				// order.
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + Integer.BYTES, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 2 * Integer.BYTES, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 3 * Integer.BYTES, dstBlock, dstBlockAddr);
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
			}
			// When the two bounds coincide no element is left over; otherwise doRemains runs the
			// one-at-a-time tail from where srcPos and i stopped.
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
	 * These three overloads always throw UnsupportedOperationException; only the int operator form
	 * is implemented for this pair of block types.
	 */
	@Override
	public void applyAsLong(final IVector src, final IVector dst, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(final IVector src, final IVector dst, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector src, final IVector dst, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same pass as applyAsInt, except that a rejected block makes it retry through the volatile
	 * getters until validateBlock accepts. It does not call back into applyAsInt, so the fallback
	 * goes at most one level deep.
	 */
	protected void slowApplyAsInt(final IVector src, final IVector dst, final IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> _src = (IBlockVector<DirectIntegerVectorBlock>) src;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> _dst = (IBlockVector<BufferIntegerVectorBlock>) dst;

			final int length = _src.size();
			_dst.checkIndex(0, length);

			DirectIntegerVectorBlock srcBlock = _src.getBlock();
			long srcPosition = _src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPosition)) { // Do we have a valid block/position?
				do {
					srcBlock = _src.getBlockVolatile(); // (1 volatile read)
					srcPosition = _src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPosition));
			}

			BufferIntegerVectorBlock dstBlock = _dst.getBlock();
			long dstPosition = _dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPosition)) { // Do we have a valid block/position?
				do {
					dstBlock = _dst.getBlockVolatile(); // (1 volatile read)
					dstPosition = _dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPosition));
			}

			long srcPos = getPos(srcBlock, srcPosition, 2); // Address in allocated memory of the first element.

			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPosition);

			final long maxPos = getMaxPos(srcPos, length, 2);
			final long maxUnroll = getMaxUnroll(srcPos, length, 2, Integer.BYTES * Integer.BYTES);

			int i = 0;
			while (srcPos < maxUnroll) {
				// Same four-element step as applyAsInt, through the same applyOperation, so both
				// paths give identical results for an operator without side effects.
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + Integer.BYTES, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 2 * Integer.BYTES, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 3 * Integer.BYTES, dstBlock, dstBlockAddr);
				srcPos += Integer.BYTES * Integer.BYTES; // Hopefully this is done before verifying the loop condition.
				i += Integer.BYTES; // Hopefully this is done before verifying the loop condition.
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
	 * Reads destination element dstBlockAddr + i, passes it as the left operand and the int at
	 * srcPos as the right, and writes the result back to the same element. Example: with (a, b) ->
	 * a * b, destination 6 and source 7 become 42. If the operator throws, earlier elements stay
	 * written and this one is unchanged.
	 */
	protected static void applyOperation(final int i, final IntBinaryOperator operator, final long srcPos, final BufferIntegerVectorBlock dstBlock, final int dstBlockAddr) {
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), UNSAFE.getInt(srcPos)));
	}

	/**
	 * Takes i and srcPos by value and advances its own copies one element, four bytes, at a time
	 * until srcPos reaches maxPos; the caller's variables are not updated. If srcPos is already at
	 * or past maxPos, nothing is written.
	 */
	protected static void doRemains(int i, final IntBinaryOperator operator, long srcPos, final BufferIntegerVectorBlock dstBlock, final int dstBlockAddr, final long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
			srcPos += Integer.BYTES;
			i++;
		}
	}

}
