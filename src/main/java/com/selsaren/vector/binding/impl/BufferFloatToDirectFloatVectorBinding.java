/*
 * Combines a float vector held in a buffer-backed block (the source) into a float vector held in
 * direct memory (the destination), element by element, changing the destination in place. Each
 * operation casts both vectors to block vectors and reads each one's block and position as a pair,
 * then checks the pair with validateBlock. It walks the destination by byte address and the source
 * by element index, in a four-float unrolled loop followed by a one-float tail. All work runs
 * between acquireFence and releaseFence, and releaseFence is called only for a non-null fence.
 * Only the float form of the generic apply is implemented; the int, long and double forms throw.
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

public class BufferFloatToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, for every index below
	 * the source size. E.g. dst {1, 2} with src {0.5, -3} becomes {1.5, -1}.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is taken before any size or block read and held until the finally block, so
		// the whole pass, retry loops included, runs under it.
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			// The source length alone sets how many elements are processed. The destination is
			// checked with start 0 and this length before either block is read or any byte is
			// written.
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// The plain getters are tried first, and the volatile getters are used only when
			// validateBlock rejects that pair. The retry loop has no bound, so it spins for as
			// long as the pair keeps failing.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// The destination pair is read only after the source pair has validated; each pair is
			// checked on its own.
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// The source is addressed by element: readFloat takes this base plus the counter i,
			// which moves by 1 per float.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// The destination is addressed by byte: the shift of 2 scales element counts by 4, the
			// size of a float, and every step below moves dstPos by 4 per element.
			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			// maxUnroll bounds the stretch covered four floats (16 bytes) at a time; maxPos bounds
			// the whole range, and the tail loop covers what lies between them.
			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			// dstPos and i advance together, by 16 bytes and 4 elements, so the address dstPos +
			// 4*n always lines up with source element i + n.
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + srcBlock.readFloat(srcBlockAddr + i));

				UNSAFE.putFloat(dstPos + 4, UNSAFE.getFloat(dstPos + 4) + srcBlock.readFloat(srcBlockAddr + i + 1));
				UNSAFE.putFloat(dstPos + 8, UNSAFE.getFloat(dstPos + 8) + srcBlock.readFloat(srcBlockAddr + i + 2));
				UNSAFE.putFloat(dstPos + 12, UNSAFE.getFloat(dstPos + 12) + srcBlock.readFloat(srcBlockAddr + i + 3));
			}
			// The tail continues from wherever the unrolled loop stopped, one float per pass. For
			// 10 elements with the unrolled stretch covering 8, it runs twice, for i = 8 and i =
			// 9.
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + srcBlock.readFloat(srcBlockAddr + i));
				i += 1;
			}
		} finally {
			// acquireFence can return null, and in that case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source element; negatives add 0. E.g. dst {1, 1} with
	 * src {2, -5} becomes {3, 1}. Math.max passes a NaN source through, so a NaN still reaches the
	 * destination.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				// Math.max(0f, x) also turns -0.0 into 0.0, besides clamping negatives to zero.
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));

				UNSAFE.putFloat(dstPos + 4, UNSAFE.getFloat(dstPos + 4) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 1)));
				UNSAFE.putFloat(dstPos + 8, UNSAFE.getFloat(dstPos + 8) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 2)));
				UNSAFE.putFloat(dstPos + 12, UNSAFE.getFloat(dstPos + 12) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 3)));
			}
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source element; non-negative values add 0. E.g. dst {1,
	 * 1} with src {2, -5} becomes {1, -4}.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				// The int literal 0 is widened to float, so Math.min(float, float) is chosen and
				// the sum stays a float.
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.min(0, srcBlock.readFloat(srcBlockAddr + i)));

				UNSAFE.putFloat(dstPos + 4, UNSAFE.getFloat(dstPos + 4) + Math.min(0, srcBlock.readFloat(srcBlockAddr + i + 1)));
				UNSAFE.putFloat(dstPos + 8, UNSAFE.getFloat(dstPos + 8) + Math.min(0, srcBlock.readFloat(srcBlockAddr + i + 2)));
				UNSAFE.putFloat(dstPos + 12, UNSAFE.getFloat(dstPos + 12) + Math.min(0, srcBlock.readFloat(srcBlockAddr + i + 3)));
			}
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) + Math.min(0, srcBlock.readFloat(srcBlockAddr + i)));
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index. E.g. dst {5,
	 * 0} with src {2, -1} becomes {3, 1}.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				// Each destination float is read, combined and written back at the same address
				// before the next address is touched.
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
				UNSAFE.putFloat(dstPos + 4, UNSAFE.getFloat(dstPos + 4) - srcBlock.readFloat(srcBlockAddr + i + 1));
				UNSAFE.putFloat(dstPos + 8, UNSAFE.getFloat(dstPos + 8) - srcBlock.readFloat(srcBlockAddr + i + 2));
				UNSAFE.putFloat(dstPos + 12, UNSAFE.getFloat(dstPos + 12) - srcBlock.readFloat(srcBlockAddr + i + 3));
			}
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - srcBlock.readFloat(srcBlockAddr + i));
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source elements; negatives subtract 0 and leave the destination
	 * value as it was. E.g. dst {5, 5} with src {2, -1} becomes {3, 5}.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));

				UNSAFE.putFloat(dstPos + 4, UNSAFE.getFloat(dstPos + 4) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 1)));
				UNSAFE.putFloat(dstPos + 8, UNSAFE.getFloat(dstPos + 8) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 2)));
				UNSAFE.putFloat(dstPos + 12, UNSAFE.getFloat(dstPos + 12) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i + 3)));
			}
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.max(0f, srcBlock.readFloat(srcBlockAddr + i)));
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts the negative part of each source element, which raises the destination by that
	 * element's magnitude; non-negative elements change nothing. E.g. dst {5, 5} with src {2, -1}
	 * becomes {5, 6}.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				// For a source value of -1, Math.min gives -1 and the store becomes dst - (-1),
				// that is dst + 1.
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.min(0, srcBlock.readFloat(srcBlockAddr + i)));
				UNSAFE.putFloat(dstPos + 4, UNSAFE.getFloat(dstPos + 4) - Math.min(0, srcBlock.readFloat(srcBlockAddr + i + 1)));
				UNSAFE.putFloat(dstPos + 8, UNSAFE.getFloat(dstPos + 8) - Math.min(0, srcBlock.readFloat(srcBlockAddr + i + 2)));
				UNSAFE.putFloat(dstPos + 12, UNSAFE.getFloat(dstPos + 12) - Math.min(0, srcBlock.readFloat(srcBlockAddr + i + 3)));
			}
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, UNSAFE.getFloat(dstPos) - Math.min(0, srcBlock.readFloat(srcBlockAddr + i)));
				i += 1;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites destination elements with the source values, index by index, for the source
	 * length. E.g. src {7, 8} over dst {0, 0} gives {7, 8}.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			// Unrolled loop
			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				// Unlike the arithmetic methods, each store writes the source value as is, with no
				// read of the old destination value.
				UNSAFE.putFloat(dstPos, srcBlock.readFloat(srcBlockAddr + i));
				UNSAFE.putFloat(dstPos + 4, srcBlock.readFloat(srcBlockAddr + i + 1));
				UNSAFE.putFloat(dstPos + 8, srcBlock.readFloat(srcBlockAddr + i + 2));
				UNSAFE.putFloat(dstPos + 12, srcBlock.readFloat(srcBlockAddr + i + 3));
			}
			for (; dstPos < maxPos; dstPos += 4) {
				UNSAFE.putFloat(dstPos, srcBlock.readFloat(srcBlockAddr + i));
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares the two vectors element by element by bit pattern. Unequal sizes return false
	 * before any cast or block read.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {

		Object fence = acquireFence();
		try {
			if (source.size() != destination.size()) {
				return false;
			}
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			// The end is computed inline as srcLen floats of 4 bytes each; e.g. srcLen 10 ends 40
			// bytes past dstPos. There is no unrolled loop here, so the scan can stop at the first
			// mismatch.
			final long maxUnroll = dstPos + ((long) srcLen << 2);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 4) {
				// Comparing Float.floatToIntBits values makes NaN equal to NaN, since every NaN
				// maps to one canonical int, and makes 0.0 unequal to -0.0, the opposite of == on
				// floats.
				if (Float.floatToIntBits(srcBlock.readFloat(srcBlockAddr + i)) != Float.floatToIntBits(UNSAFE.getFloat(dstPos))) {
					// Returning here still runs the finally block, so the fence is released on an
					// early mismatch too.
					return false;
				}
				i += 1;
			}

		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

		// Reached only when the loop runs to the end without a mismatch, which includes two empty
		// vectors of equal size.
		return true;
	}

	/**
	 * This binding accepts only float operators; the int, long and double variants always throw,
	 * whatever the inputs.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies a caller-supplied operator to each index pair and stores operator(destination value,
	 * source value) back into the destination. E.g. (a, b) -> a * b turns dst {2, 3} with src {4,
	 * 5} into {8, 15}.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Unlike the other methods, a rejected pair is not retried here; the whole call goes
			// to slowApplyAsFloat, which reads both vectors again from the start.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// break to slow path
				slowApplyAsFloat(source, destination, operator);
				// slowApplyAsFloat takes and releases its own fence while this call's fence is
				// still held; this fence is released by the finally block after the return.
				return;
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Each pair is checked on its own, so a valid source with a rejected destination also
			// takes the slow path, even though the source pair was already read.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// break to slow path
				slowApplyAsFloat(source, destination, operator);
				return;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			// Same four-wide stepping as the other methods, with the work for each element handed
			// to applyOperation; the index passed is i + n, matching the byte offset 4*n.
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
				applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4);
				applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8);
				applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12);
			}
			// When maxPos equals maxUnroll, the unrolled loop already covered every element and
			// doRemains is skipped. Otherwise doRemains continues from the current dstPos and i.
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
	 * Fallback for applyAsFloat when a first read of a block and position fails validation. It
	 * does the same work, except that a rejected pair is read again through the volatile getters
	 * until it validates, instead of giving up.
	 */
	protected void slowApplyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<DirectFloatVectorBlock> dst = (IBlockVector<DirectFloatVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// retry until block and position are consistent
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			DirectFloatVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {

				// retry until block and position are consistent
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			long dstPos = getPos(dstBlock, dstPostion, 2);

			final long maxPos = getMaxPos(dstPos, srcLen, 2);

			final long maxUnroll = getMaxUnroll(dstPos, srcLen, 2, 16);

			int i = 0;
			for (; dstPos < maxUnroll; dstPos += 16, i += 4) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
				applyOperation(i + 1, operator, srcBlock, srcBlockAddr, dstPos + 4);
				applyOperation(i + 2, operator, srcBlock, srcBlockAddr, dstPos + 8);
				applyOperation(i + 3, operator, srcBlock, srcBlockAddr, dstPos + 12);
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
	 * Processes one element: reads the destination float at dstPos and source element i, then
	 * writes the operator's result over the destination. The destination value is the operator's
	 * first argument and the source value its second.
	 */
	protected static void applyOperation(int i, FloatBinaryOperator operator, BufferFloatVectorBlock srcBlock,
			final int srcBlockAddr, long dstPos) {
		UNSAFE.putFloat(dstPos, operator.applyAsFloat(UNSAFE.getFloat(dstPos), srcBlock.readFloat(srcBlockAddr + i)));
	}

	/**
	 * Handles what the unrolled loop left, one float at a time, from dstPos up to but not
	 * including maxPos. i and dstPos are parameters, so advancing them here does not change the
	 * caller's copies.
	 */
	protected static void doRemains(int i, FloatBinaryOperator operator, BufferFloatVectorBlock srcBlock,
			final int srcBlockAddr, long dstPos, final long maxPos) {
		for (; dstPos < maxPos; dstPos += 4) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstPos);
			i += 1;
		}
	}

}
