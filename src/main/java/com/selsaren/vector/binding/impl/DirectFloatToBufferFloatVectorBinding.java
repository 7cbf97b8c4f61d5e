/*
 * Combines a source float vector, read through raw memory addresses, element by element into a
 * destination float vector that is read and written by index within its block. The operations are
 * add, subtract, add or subtract of the positive or negative part, copy, bitwise equality and a
 * caller-supplied float operator. Each follows one sequence: take a fence, cast both vectors to
 * block vectors, check the destination range against the source length, settle a matching block
 * and position on each side, then walk the source four bytes per element. The source length alone
 * sets how many elements are touched.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * <p>
 * Class DirectFloatToBufferFloatVectorBinding implements {@link AVectorBinding} for binary operators for vectors of
 * type <code>{@link DirectFloatVectorBlock} @see BufferFloatVectorBlock</code>
 * </p>
 * 
 */
public class DirectFloatToBufferFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element into the destination element at the same index, in place; the
	 * source is only read, and destination elements past the source length keep their values.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence may come back null, which is why the finally block tests it before releasing;
		// it is held across the whole read-modify-write pass.
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			// The source length drives both loop bounds, so a longer destination is updated only
			// in its first srcLen elements.
			final int srcLen = src.size();

			// Only the destination range starting at 0 with the source length is checked, and this
			// happens before either block is read, so the range test does not depend on which
			// block is current.
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			// Block and position are read as two separate plain loads, so they may not belong
			// together if the vector's storage is being replaced concurrently.
			long srcPostion = src.getPosition();

			// The common case costs one validation; only when the pair fails does the code enter
			// the retry loop.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Spins without bound, rereading both fields with volatile reads until
				// ABlockVector.validateBlock accepts them as a pair; both are reread each time,
				// since refreshing one alone could still pair a new block with an old position.
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// The destination goes through the same check-and-retry as the source, independently,
			// so each side settles on its own consistent pair.
			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Turns the source block and position into an absolute address for UNSAFE reads; the
			// shift of 2 matches 4-byte floats, which is why every element step below adds 4 to
			// srcPos.
			long srcPos = getPos(srcBlock, srcPostion, 2);

			// Unlike the source, the destination is addressed by element index within its block,
			// so dstBlockAddr plus i counts elements rather than bytes.
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// End address of the source data; loops stop once srcPos reaches it, so the bound is
			// exclusive.
			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			// Bound for the four-at-a-time loop; each pass reads up to srcPos + 12, so every pass
			// this bound admits must have a whole 16-byte group before maxPos.
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// i is the destination element index and moves in step with srcPos, one index per 4
			// source bytes, so both sides always refer to the same element.
			int i = 0;
			// Example: for 10 elements starting at address A, with bounds A + 40 and A + 32, two
			// passes handle elements 0 to 7 and the tail loop handles 8 and 9.
			while (srcPos < maxUnroll) {
				// Each statement reads the destination, adds the source float at the matching byte
				// offset and writes back; offsets 0, 4, 8 and 12 pair with indexes i to i + 3.
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + UNSAFE.getFloat(srcPos));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) + UNSAFE.getFloat(srcPos + 4));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) + UNSAFE.getFloat(srcPos + 8));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) + UNSAFE.getFloat(srcPos + 12));
				srcPos += 16;
				i += 4;
			}

			// Finishes the elements the unrolled loop left, one float at a time; when maxUnroll
			// already equals maxPos this loop does not run.
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + UNSAFE.getFloat(srcPos));
				srcPos += 4;
				i += 1;
			}
		} finally {
			// The release is skipped for a null fence, and the finally block runs on every exit,
			// including any exception thrown by the casts or the range check.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source element: Math.max(0, x) turns negatives into
	 * zero, so destination 1 with source -3 stays 1, while source 2.5 gives 3.5. A NaN source
	 * still yields NaN, since Math.max propagates NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			int i = 0;
			while (srcPos < maxUnroll) {
				// Math.max(0.f, -0.f) returns 0.f, so a negative-zero source adds positive zero.
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.max(0.f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) + Math.max(0.f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) + Math.max(0.f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) + Math.max(0.f, UNSAFE.getFloat(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.max(0.f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part: Math.min(0, x) keeps negatives and zeroes positives, so
	 * destination 1 with source -3 gives -2, and with source 2.5 stays 1.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.min(0.f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) + Math.min(0.f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) + Math.min(0.f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) + Math.min(0.f, UNSAFE.getFloat(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.min(0.f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index, destination
	 * minus source, so destination 5 with source 2 leaves 3; unlike plus, operand order matters
	 * here.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - UNSAFE.getFloat(srcPos));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) - UNSAFE.getFloat(srcPos + 4));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) - UNSAFE.getFloat(srcPos + 8));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) - UNSAFE.getFloat(srcPos + 12));
				srcPos += 16;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - UNSAFE.getFloat(srcPos));
				srcPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each source element: destination 5 with source 2 gives
	 * 3, and with source -2 stays 5.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.max(0.f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) - Math.max(0.f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) - Math.max(0.f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) - Math.max(0.f, UNSAFE.getFloat(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.max(0.f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts the negative part, Math.min(0, x), which raises the destination by the size of
	 * each negative source: destination 1 with source -3 gives 4, and with source 2 stays 1.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.min(0.f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) - Math.min(0.f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) - Math.min(0.f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) - Math.min(0.f, UNSAFE.getFloat(srcPos + 12)));
				srcPos += 16;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.min(0.f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with source values without reading the
	 * destination first; elements past srcLen are left as they were.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i, UNSAFE.getFloat(srcPos));
				dstBlock.writeFloat(dstBlockAddr + i + 1, UNSAFE.getFloat(srcPos + 4));
				dstBlock.writeFloat(dstBlockAddr + i + 2, UNSAFE.getFloat(srcPos + 8));
				dstBlock.writeFloat(dstBlockAddr + i + 3, UNSAFE.getFloat(srcPos + 12));
				srcPos += 16;
				i += 4;
			}

			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i, UNSAFE.getFloat(srcPos));
				srcPos += 4;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reports whether both vectors hold the same float bit patterns at every index. Comparing
	 * Float.floatToIntBits makes every NaN equal to every other NaN but tells 0.0 from -0.0, the
	 * reverse of what == does on floats.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// The size test comes first, so vectors of different length return false before any
			// cast or range check; the finally block still releases the fence on this early
			// return.
			if (source.size() != destination.size()) {
				return false;
			}
			
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// There is no unrolled split here: the bound is the start address plus srcLen times 4
			// bytes, cast to long before the shift so a large length cannot overflow int; 10
			// elements from address A end at A + 40.
			final long maxUnroll = srcPos + ((long) srcLen << 2);

			int i = 0;
			while (srcPos < maxUnroll) {
				// Returns at the first mismatch, leaving the remaining elements unread.
				if (Float.floatToIntBits(UNSAFE.getFloat(srcPos)) != Float.floatToIntBits(dstBlock.readFloat(dstBlockAddr + i))) {
					return false;
				}
				srcPos += 4;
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
	 * Only the float operator variant does work in this binding; this method and the long and
	 * double variants throw UnsupportedOperationException naming the class.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Applies the operator to each pair and stores the result in the destination. The destination
	 * value is passed first and the source value second, so (a, b) -> a - b computes destination
	 * minus source.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Unlike the other operations, a failed first validation does not retry here; the
			// whole call goes to slowApplyAsFloat, which starts over from the original vectors
			// with its own fence, while this method's fence is still released by its finally
			// block.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				slowApplyAsFloat(source, destination, operator);
				return;
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			// Same hand-off for the destination; nothing has been written yet at this point, so
			// starting over in the slow path repeats no work on the data.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsFloat(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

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

			// The tail runs only when the bounds differ; when they are equal the unrolled loop has
			// already covered every element.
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
	 * Same as {@link #applyAsFloat}, but waits for fresh valid blocks instead of giving up on a stale one.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		// Takes its own fence; when reached from applyAsFloat, the caller's fence is still held
		// while this one is taken and released.
		Object fence = acquireFence();
		try {
			// Get the source
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			// Get the destination
			IBlockVector<BufferFloatVectorBlock> dst = (IBlockVector<BufferFloatVectorBlock>) destination;

			final int srcLen = src.size();

			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();

			// Here the retry loop replaces the hand-off, so this path touches data only once both
			// pairs validate.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// get a fresh block
					srcBlock = src.getBlockVolatile();
					// fresh position
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					// get a fresh block
					dstBlock = dst.getBlockVolatile();
					// fresh position
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);

			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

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
	 * Applies the operator to one element: i is the destination index relative to dstBlockAddr,
	 * and srcPos is the absolute byte address of the matching source float.
	 */
	protected static void applyOperation(final int i, final FloatBinaryOperator operator, final long srcPos, final BufferFloatVectorBlock dstBlock,
			final int dstBlockAddr) {
		dstBlock.writeFloat(dstBlockAddr + i,
				operator.applyAsFloat(dstBlock.readFloat(dstBlockAddr + i), UNSAFE.getFloat(srcPos)));
	}

	/**
	 * Processes the leftover elements one by one from srcPos up to the exclusive maxPos; i and
	 * srcPos are local copies that advance one index and four bytes per step, so the caller's
	 * counters do not change.
	 */
	protected static void doRemains(int i, final FloatBinaryOperator operator, long srcPos, final BufferFloatVectorBlock dstBlock,
			final int dstBlockAddr, final long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
			srcPos += 4;
			i += 1;
		}
	}
}
