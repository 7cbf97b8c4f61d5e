/*
 * Performs element-wise float operations that read from an off-heap source block and write into an
 * on-heap float array destination, over indices 0 up to the source's size. Each operation takes a
 * fence from the parent binding and casts both vectors to block vectors. It then settles a valid
 * block and position for each side and turns them into a raw source address and a destination
 * element index. Both are walked in step, 4 bytes per source float against one index per
 * destination slot. Most operations unroll four elements per pass and finish the tail one at a
 * time. equals compares in a plain loop, and applyAsFloat goes through applyOperation and
 * doRemains, handing off to slowApplyAsFloat when a block is not valid at first read.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Two-operand binding between a {@link DirectFloatVectorBlock} and an {@link ArrayFloatVector}.
 */
public class DirectFloatToArrayBlockFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float into the matching destination slot, dst[k] = dst[k] + src[k] for k
	 * from 0 to the source size minus one. Destination slots past that range are left untouched.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is held for the whole operation. The finally block releases it only when
		// acquireFence returned a non-null value.
		Object fence = this.acquireFence();
		try {
			// A vector that is not an IBlockVector fails here with ClassCastException. The block
			// type parameter is not checked at runtime, so a wrong block type only shows up when
			// the result of getBlock is used.
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			// The source size drives every loop below, so the destination range 0..srcLen is
			// checked before any read or write; if checkIndex throws, nothing is written.
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// This is the fast path, using plain reads of block and position. Only when that pair
			// fails validateBlock does the loop below re-read both through the volatile getters,
			// together on each pass, until a pair validates. The loop has an empty body and no
			// limit, so the call waits here as long as the pair stays invalid.
			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			// The destination goes through the same validate-then-spin sequence, independently of
			// the source.
			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			// Raw byte address of the first source float. The shift of 2 matches the srcLen << 2
			// that equals computes inline, i.e. four bytes per float.
			long srcPos = getPos(srcBlock, srcPostion, 2);
			// The destination is addressed by element index, not bytes: slot dstBlockAddr + i,
			// where i advances by one per float while srcPos advances by four bytes.
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// End address of the source data; the remainder loop stops here.
			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			// Example: with 10 floats and maxUnroll 32 bytes past the start, two unrolled passes
			// cover indices 0 to 7 and the remainder loop covers 8 and 9.
			int i = 0;
			while (srcPos < maxUnroll) {
				// Byte offsets 4, 8 and 12 on the source pair with index offsets 1, 2 and 3 on the
				// destination; each slot is read and written back through the destination block.
				dstBlock.writeFloat(dstBlockAddr + i, dstBlock.readFloat(dstBlockAddr + i) + UNSAFE.getFloat(srcPos));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) + UNSAFE.getFloat(srcPos + 4));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) + UNSAFE.getFloat(srcPos + 8));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) + UNSAFE.getFloat(srcPos + 12));

				// Both cursors advance together, 16 bytes against 4 indices, so the remainder loop
				// can carry on from where they stopped.
				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				// Handles whatever the unrolled loop left, one float per pass, starting from the
				// srcPos and i it reached.
				dstBlock.writeFloat(dstBlockAddr + i, dstBlock.readFloat(dstBlockAddr + i) + UNSAFE.getFloat(srcPos));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Like plus, but each source value is first clamped with Math.max(0f, v), so only positive
	 * values change the destination. For example, dst 5 with src -3 stays 5, and with src 2
	 * becomes 7. A NaN source still yields NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				// Only the source value is clamped; the destination value is used as read, even
				// when it is negative.
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.max(0f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) + Math.max(0f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) + Math.max(0f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) + Math.max(0f, UNSAFE.getFloat(srcPos + 12)));

				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.max(0f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source value, using Math.min(0f, v). For example, dst 5
	 * with src -3 becomes 2, and with src 4 stays 5.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				// Math.min(0f, -0f) is -0f, and adding -0f leaves any float unchanged, so a zero
				// source never alters the destination here.
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.min(0f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) + Math.min(0f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) + Math.min(0f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) + Math.min(0f, UNSAFE.getFloat(srcPos + 12)));

				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) + Math.min(0f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source float from its destination slot, dst[k] = dst[k] - src[k]. The source
	 * is the subtrahend in every case.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				// UNSAFE.getFloat reads at a raw address, so the addresses visited come only from
				// getPos, getMaxPos and the source size computed above.
				dstBlock.writeFloat(dstBlockAddr + i, dstBlock.readFloat(dstBlockAddr + i) - UNSAFE.getFloat(srcPos));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) - UNSAFE.getFloat(srcPos + 4));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) - UNSAFE.getFloat(srcPos + 8));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) - UNSAFE.getFloat(srcPos + 12));

				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i, dstBlock.readFloat(dstBlockAddr + i) - UNSAFE.getFloat(srcPos));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values. For example, dst 5 with src 2 becomes 3, and with src
	 * -3 stays 5.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.max(0f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) - Math.max(0f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) - Math.max(0f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) - Math.max(0f, UNSAFE.getFloat(srcPos + 12)));

				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.max(0f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0f, v), so a negative source raises the destination. For example, dst 5
	 * with src -3 becomes 8, and with src 2 stays 5.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.min(0f, UNSAFE.getFloat(srcPos)));
				dstBlock.writeFloat(dstBlockAddr + i + 1,
						dstBlock.readFloat(dstBlockAddr + i + 1) - Math.min(0f, UNSAFE.getFloat(srcPos + 4)));
				dstBlock.writeFloat(dstBlockAddr + i + 2,
						dstBlock.readFloat(dstBlockAddr + i + 2) - Math.min(0f, UNSAFE.getFloat(srcPos + 8)));
				dstBlock.writeFloat(dstBlockAddr + i + 3,
						dstBlock.readFloat(dstBlockAddr + i + 3) - Math.min(0f, UNSAFE.getFloat(srcPos + 12)));

				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i,
						dstBlock.readFloat(dstBlockAddr + i) - Math.min(0f, UNSAFE.getFloat(srcPos)));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites destination slots 0..size-1 with the source floats; slots past the source size
	 * keep their values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				// Plain stores with no read of the destination, so the result does not depend on
				// the destination's previous contents.
				dstBlock.writeFloat(dstBlockAddr + i, UNSAFE.getFloat(srcPos));
				dstBlock.writeFloat(dstBlockAddr + i + 1, UNSAFE.getFloat(srcPos + 4));
				dstBlock.writeFloat(dstBlockAddr + i + 2, UNSAFE.getFloat(srcPos + 8));
				dstBlock.writeFloat(dstBlockAddr + i + 3, UNSAFE.getFloat(srcPos + 12));

				srcPos += 16;
				i += 4;
			}

			// Remains
			while (srcPos < maxPos) {
				dstBlock.writeFloat(dstBlockAddr + i, UNSAFE.getFloat(srcPos));
				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Returns whether both vectors hold the same float bit patterns. Sizes are compared before the
	 * casts, so vectors of different size return false even if they are not block vectors.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = this.acquireFence();
		try {
			if (source.size() != destination.size()) {
				return false;
			}

			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// There is no unrolling here. The end address is computed inline as start plus size
			// times four bytes, and a size of zero skips the loop and yields true.
			long maxUnroll = srcPos + ((long) srcLen << 2);
			int i = 0;
			while (srcPos < maxUnroll) {
				// Bit patterns are compared instead of using ==, so NaN matches NaN
				// (floatToIntBits folds every NaN to one pattern) while 0.0f and -0.0f do not
				// match.
				if (Float.floatToIntBits(UNSAFE.getFloat(srcPos)) != Float.floatToIntBits(dstBlock.readFloat(dstBlockAddr + i))) {
					// Returning early still runs the finally block, so the fence is released on
					// the mismatch path too.
					return false;
				}

				srcPos += 4;
				i++;
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
		return true;
	}

	/**
	 * This binding supports only float operators; the int, long and double variants throw
	 * UnsupportedOperationException without touching either vector.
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

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Stores operator(destinationValue, sourceValue) into each destination slot. Unlike the other
	 * operations, it does not spin when a block is invalid; it hands the whole call to
	 * slowApplyAsFloat while still holding its own fence, which this method's finally releases
	 * once the slow path returns.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The slow path starts over from the vectors themselves, re-reading size, blocks
				// and positions under a second acquireFence call.
				this.slowApplyAsFloat(source, destination, operator);
				return;
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Reached only after the source pair validated, yet the slow path still resolves both
			// sides again.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				this.slowApplyAsFloat(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 4, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 12, dstBlock, dstBlockAddr);

				srcPos += 16;
				i += 4;
			}

			// Remains
			if (maxPos != maxUnroll) {
				// Skipped when the unrolled loop already ended at maxPos, so doRemains runs only
				// when a partial group of fewer than four floats is left.
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * Performs the same walk as applyAsFloat, but waits on the volatile getters until each block
	 * and position validate instead of returning. Once both pairs are valid it processes the
	 * vectors. It acquires and releases its own fence, separate from any fence the caller holds.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = this.acquireFence();
		try {
			IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			IBlockVector<ArrayFloatVector> dst = (IBlockVector<ArrayFloatVector>) destination;

			int srcLen = src.size();
			// Size and range are checked again here, because this method may be entered directly
			// rather than only from applyAsFloat.
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				for (; !ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile());) {

				}
			}

			ArrayFloatVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				for (; !ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile());) {

				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			long maxPos = getMaxPos(srcPos, srcLen, 2);

			// manual loop unrolling (x4)
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 4, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 12, dstBlock, dstBlockAddr);

				srcPos += 16;
				i += 4;
			}

			// Remains
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 *
	 * @param i               The iterator index
	 * @param operator        The Binary operator
	 * @param srcPos          Source data address
	 * @param dstBlock        Destination vector block
	 * @param dstBlockAddr    Destination vector position
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, long srcPos, ArrayFloatVector dstBlock, int dstBlockAddr) {
		// The current destination value is the operator's first argument and the source value its
		// second, so a subtracting operator yields dst - src. i is an element offset from
		// dstBlockAddr, while srcPos is already the exact byte address of the source float.
		dstBlock.writeFloat(dstBlockAddr + i,
				operator.applyAsFloat(dstBlock.readFloat(dstBlockAddr + i), UNSAFE.getFloat(srcPos)));
	}

	/**
	 *
	 * @param i               The iterator index
	 * @param operator        The Binary operator
	 * @param maxPos          The end position in the source block
	 * @param srcPos          The current position in the source block
	 */
	protected static void doRemains(int i, FloatBinaryOperator operator, long srcPos, ArrayFloatVector dstBlock, int dstBlockAddr, long maxPos) {
		// srcPos and i are parameters passed by value, so advancing them here does not affect the
		// caller. The loop handles one float per pass until srcPos reaches maxPos.
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
			srcPos += 4;
			i++;
		}
	}
}
