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
 * Binds a buffer-backed source vector of doubles to a direct-memory destination vector of doubles.
 * Each operation walks the destination by raw address in 8-byte steps and the source by element
 * index, in groups of four with a one-by-one tail.
 */
public class BufferDoubleToDirectDoubleVectorBinding extends AVectorBinding {


	@Override
	public void plus(IVector source, IVector destination) {
		// Every method takes the fence before reading any block and releases it in finally only
		// when one was actually returned, so a null fence means nothing to release.
		Object fence = acquireFence();
		try {
			// The casts assume the caller passed a buffer double block vector as source and a
			// direct double block vector as destination; any other pair fails here with
			// ClassCastException.
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			// The plain block and position reads are tried first; only when they do not validate
			// together are the volatile getters used, looping until a consistent block and
			// position pair is seen.
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			// maxPos is the destination byte address just past the last element covered by the
			// source length; shift 3 means 8 bytes per double.
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			// i indexes the source block relative to srcBlockAddr, while dstPos is a byte address;
			// the two must move in step, 4 elements for 32 bytes in the unrolled loop and 1 for 8
			// in the tail.
			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// Four doubles are updated per pass at byte offsets 0, 8, 16 and 24, matching the
				// 32 passed to getMaxUnroll.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos)
						+ srcBlock.readDouble(srcBlockAddr + i));
				UNSAFE.putDouble(dstPos + 8,
						UNSAFE.getDouble(dstPos + 8)
								+ srcBlock.readDouble(srcBlockAddr + i + 1));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16)
						+ srcBlock.readDouble(srcBlockAddr + i + 2));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24)
						+ srcBlock.readDouble(srcBlockAddr + i + 3));

				// Advancing 32 bytes here while i grows by 4 keeps address and index aligned;
				// changing one without the other shifts every later element.
				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos)
						+ srcBlock.readDouble(srcBlockAddr + i));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// Only the positive part of each source value is added; negative values contribute
				// 0. A NaN source value also yields NaN from Math.max, so it still propagates into
				// the destination.
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								+ Math.max(0d, srcBlock.readDouble(srcBlockAddr + i)));
				UNSAFE.putDouble(
						dstPos + 8,
						UNSAFE.getDouble(dstPos + 8)
								+ Math.max(0d, srcBlock.readDouble(srcBlockAddr + i + 1)));
				UNSAFE.putDouble(
						dstPos + 16,
						UNSAFE.getDouble(dstPos + 16)
								+ Math.max(0d, srcBlock.readDouble(srcBlockAddr + i + 2)));
				UNSAFE.putDouble(
						dstPos + 24,
						UNSAFE.getDouble(dstPos + 24)
								+ Math.max(0d, srcBlock.readDouble(srcBlockAddr + i + 3)));

				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								+ Math.max(0d, srcBlock.readDouble(srcBlockAddr + i)));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// Only the negative part of each source value is added, so positives contribute 0
				// and the destination can only decrease or stay the same.
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								+ Math.min(0d, srcBlock.readDouble(srcBlockAddr + i)));
				UNSAFE.putDouble(
						dstPos + 8,
						UNSAFE.getDouble(dstPos + 8)
								+ Math.min(0d, srcBlock.readDouble(srcBlockAddr + i + 1)));
				UNSAFE.putDouble(
						dstPos + 16,
						UNSAFE.getDouble(dstPos + 16)
								+ Math.min(0d, srcBlock.readDouble(srcBlockAddr + i + 2)));
				UNSAFE.putDouble(
						dstPos + 24,
						UNSAFE.getDouble(dstPos + 24)
								+ Math.min(0d, srcBlock.readDouble(srcBlockAddr + i + 3)));

				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								+ Math.min(0d, srcBlock.readDouble(srcBlockAddr + i)));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos)
						- srcBlock.readDouble(srcBlockAddr + i));
				UNSAFE.putDouble(dstPos + 8,
						UNSAFE.getDouble(dstPos + 8)
								- srcBlock.readDouble(srcBlockAddr + i + 1));
				UNSAFE.putDouble(dstPos + 16, UNSAFE.getDouble(dstPos + 16)
						- srcBlock.readDouble(srcBlockAddr + i + 2));
				UNSAFE.putDouble(dstPos + 24, UNSAFE.getDouble(dstPos + 24)
						- srcBlock.readDouble(srcBlockAddr + i + 3));

				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos)
						- srcBlock.readDouble(srcBlockAddr + i));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// Subtracts only the positive part of each source value; negative source values
				// leave the destination element unchanged.
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								- Math.max(0d, srcBlock.readDouble(srcBlockAddr + i)));
				UNSAFE.putDouble(
						dstPos + 8,
						UNSAFE.getDouble(dstPos + 8)
								- Math.max(0d, srcBlock.readDouble(srcBlockAddr + i + 1)));
				UNSAFE.putDouble(
						dstPos + 16,
						UNSAFE.getDouble(dstPos + 16)
								- Math.max(0d, srcBlock.readDouble(srcBlockAddr + i + 2)));
				UNSAFE.putDouble(
						dstPos + 24,
						UNSAFE.getDouble(dstPos + 24)
								- Math.max(0d, srcBlock.readDouble(srcBlockAddr + i + 3)));

				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								- Math.max(0d, srcBlock.readDouble(srcBlockAddr + i)));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// Subtracting min(0, value) removes only the negative part, so a source value of
				// -3 raises the destination by 3 and positives have no effect.
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								- Math.min(0d, srcBlock.readDouble(srcBlockAddr + i)));
				UNSAFE.putDouble(
						dstPos + 8,
						UNSAFE.getDouble(dstPos + 8)
								- Math.min(0d, srcBlock.readDouble(srcBlockAddr + i + 1)));
				UNSAFE.putDouble(
						dstPos + 16,
						UNSAFE.getDouble(dstPos + 16)
								- Math.min(0d, srcBlock.readDouble(srcBlockAddr + i + 2)));
				UNSAFE.putDouble(
						dstPos + 24,
						UNSAFE.getDouble(dstPos + 24)
								- Math.min(0d, srcBlock.readDouble(srcBlockAddr + i + 3)));

				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(
						dstPos,
						UNSAFE.getDouble(dstPos)
								- Math.min(0d, srcBlock.readDouble(srcBlockAddr + i)));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);

			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// Overwrites the destination element with the source value instead of combining
				// it, so the prior destination contents are not read.
				UNSAFE.putDouble(dstPos, srcBlock.readDouble(srcBlockAddr + i));
				UNSAFE.putDouble(dstPos + 8,
						srcBlock.readDouble(srcBlockAddr + i + 1));
				UNSAFE.putDouble(dstPos + 16,
						srcBlock.readDouble(srcBlockAddr + i + 2));
				UNSAFE.putDouble(dstPos + 24,
						srcBlock.readDouble(srcBlockAddr + i + 3));

				dstPos += 32;
				i += 4;
			}

			// Fall back to a simpler loop for the remaining elements if the
			// length of the vector was unrolled
			while (dstPos < maxPos) {
				UNSAFE.putDouble(dstPos,
						srcBlock.readDouble(srcBlockAddr + i));

				dstPos += 8;
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			// Test for size
			if (source.size() != destination.size()) {
				return false;
			}

			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Compute offset position of destination vector
			final long dstPos = getPos(dstBlock, dstPostion, 3);
			// The byte end here is dstPos plus srcLen shifted left by 3, so 5 doubles span 40
			// bytes; srcLen is widened to long before the shift, and the sizes were already checked
			// equal above.
			final long maxPos = dstPos + ((long) srcLen << 3);

			int i = 0;
			long rbits, lbits;
			// Source and destination advance together: leftAddress steps 8 bytes per element while
			// i steps one source index, and the first differing bit pattern ends the scan.
			for (long leftAddress = dstPos; leftAddress < maxPos; leftAddress += 8, ++i) {
				// doubleToLongBits maps every NaN to one value, so NaN equals NaN
				// here, unlike a floating point comparison
				rbits = Double.doubleToLongBits(srcBlock.readDouble(srcBlockAddr + i));
				lbits = Double.doubleToLongBits(UNSAFE.getDouble(leftAddress));
				if (rbits != lbits) {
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
	 * Only the double form of apply is supported by this binding; the int, long and float forms
	 * always throw.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ this.getClass().getName());
	}
	
	 @Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		 throw new UnsupportedOperationException("This method is not implemented for this class "+ this.getClass().getName());
	}
	 
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			// Array length of source vector
			final int srcLen = src.size();
			// Bounds check on the destination vector
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Fall back to the slow path if the block does not validate
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// On a block that fails validation, the whole operation is handed to
				// slowApplyAsDouble, which acquires its own fence and re-reads both vectors;
				// nothing has been written yet at this point, so restarting cannot apply the
				// operator twice.
				slowApplyAsDouble(source, destination, operator);
				return;
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Fall back to the slow path if the block does not validate
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// The destination is checked only after the source validated; the slow path
				// re-reads both, so the source values read here are discarded.
				slowApplyAsDouble(source, destination, operator);
				return;
			}
			
			// Compute offset position of source vector
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			// Compute offset position of destination vector
			long dstPos = getPos(dstBlock, dstPostion, 3);
			final long maxPos = getMaxPos(dstPos, srcLen, 3);
			// Max position for unrolled loop
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				// The operator receives the current destination value first and the source value
				// second, and its result replaces the destination element.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
				applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8);
				applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16);
				applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24);

				dstPos += 32;
				i += 4;
			}
			
			// maxUnroll equals maxPos only when the length is a multiple of four, in which case
			// nothing is left; otherwise doRemains handles the last one to three elements.
			if(maxPos!=maxUnroll){
				doRemains(i,operator,srcBlock,srcBlockAddr,dstPos,maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}
		 

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+ this.getClass().getName());
	}

	/**
	 * Same as applyAsDouble, but re-reads the blocks until they validate.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferDoubleVectorBlock> src = (IBlockVector<BufferDoubleVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Read Source vector arguments
			BufferDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// Read Destination vector arguments
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Validate or read block until validation occurs
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(dstPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 3, 32);

			int i = 0;
			// Loop unrolled to perform the update of the destination vector
			while (dstPos < maxUnroll) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
				applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 8);
				applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 16);
				applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 24);

				dstPos += 32;
				i += 4;
			}

			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcBlock, srcBlockAddr, dstPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to one element: i is the source index offset from srcBlockAddr and
	 * dstPos the destination byte address of the same element.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator,
			BufferDoubleVectorBlock srcBlock, int srcBlockAddr, long dstPos) {
		UNSAFE.putDouble(dstPos,
				operator.applyAsDouble(UNSAFE.getDouble(dstPos),
						srcBlock.readDouble(srcBlockAddr + i)));
	}

	/**
	 * Processes the elements from dstPos up to maxPos one at a time; i must be the source index
	 * that corresponds to dstPos on entry.
	 */
	protected static void doRemains(int i, DoubleBinaryOperator operator,
			BufferDoubleVectorBlock srcBlock, int srcBlockAddr, long dstPos,
			long maxPos) {
		// Fall back to a simpler loop for the remaining elements if the
		// length of the vector was unrolled
		while (dstPos < maxPos) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			dstPos += 8;
			i += 1;
		}
	}
}
