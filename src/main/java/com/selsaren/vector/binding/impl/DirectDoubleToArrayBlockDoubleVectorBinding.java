/*
 * Applies element-wise operations between a source block vector whose doubles sit in raw memory,
 * read through UNSAFE, and a destination block vector backed by an ArrayDoubleVector, which is
 * addressed by element index. Every operation takes a fence, casts both vectors and checks the
 * destination against the source size. It then obtains a block and position pair for each side
 * that passes ABlockVector.validateBlock, re-reading through the volatile getters when the plain
 * read fails. The loops walk the source by byte address in steps of 8 and the destination by
 * element index, four elements per unrolled pass, then one at a time for the tail. The fence is
 * released in a finally block whenever acquireFence returned non-null, and the int, long and float
 * variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Specialization of {@link AVectorBinding} for {@link IBlockVector} of {@code double} values where
 * the source vector is a {@link DirectDoubleVectorBlock} and the destination vector is a
 * {@link ArrayDoubleVector}.
 */
public class DirectDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source double into the matching destination element in place, so dst[k] becomes
	 * dst[k] + src[k]; the element count comes from the source, not from the destination.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is taken before either vector is touched. The finally below releases it, so an
		// exception from the casts or checkIndex still releases it.
		Object fence = acquireFence();
		try {
			// The cast to IBlockVector is checked at runtime, but the generic block type is
			// erased, so a wrong block type only fails with ClassCastException where getBlock is
			// assigned below.
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			// The source size drives both loops, and the destination is checked against that size
			// before any element is written.
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// Block and position are read as a pair and validateBlock judges them together. When
			// the pair does not validate, the loop below rereads both through the volatile getters
			// until a consistent pair is seen, with no retry limit.
			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			// The destination pair is validated the same way but independently, so each side may
			// take the slow path on its own.
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			// The shift of 3 means 8 bytes per double: srcPos becomes a raw byte address into
			// source memory, while dstBlockAddr is an element index into the destination array
			// block.
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			// maxPos bounds the whole source range and maxUnroll bounds the part walked 32 bytes,
			// four elements, at a time; the second loop covers whatever lies between them.
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			// i counts elements while srcPos counts bytes, so each element step adds 1 to i and 8
			// to srcPos. If they do not advance together, source and destination fall out of step.
			int i = 0;
			// Destination element i + k pairs with source address srcPos + 8k; for example the
			// third element of a pass reads srcPos + 16.
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + UNSAFE.getDouble(srcPos));
				dstBlock.writeDouble(dstBlockAddr + i + 1,
						dstBlock.readDouble(dstBlockAddr + i + 1) + UNSAFE.getDouble(srcPos + 8));
				dstBlock.writeDouble(dstBlockAddr + i + 2,
						dstBlock.readDouble(dstBlockAddr + i + 2) + UNSAFE.getDouble(srcPos + 16));
				dstBlock.writeDouble(dstBlockAddr + i + 3,
						dstBlock.readDouble(dstBlockAddr + i + 3) + UNSAFE.getDouble(srcPos + 24));
				srcPos += 32L;
			}
			// The tail continues from the i and srcPos left by the unrolled loop, one element per
			// pass. If six elements exist and the unroll bound covers four, it runs twice, with i
			// = 4 and i = 5.
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) + UNSAFE.getDouble(srcPos));
				srcPos += 8L;
			}
		} finally {
			// acquireFence may yield null, and in that case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Like plus, but each source value is first clamped below at zero, so negative source elements
	 * leave the destination unchanged: dst 5 with src -3 stays 5, and with src 2 it becomes 7.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			// Math.max(0, v) promotes the int 0 to 0.0. A NaN source value passes through Math.max
			// and turns the destination element into NaN.
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) + Math.max(0, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1,
						dstBlock.readDouble(dstBlockAddr + i + 1) + Math.max(0, UNSAFE.getDouble(srcPos + 8)));
				dstBlock.writeDouble(dstBlockAddr + i + 2,
						dstBlock.readDouble(dstBlockAddr + i + 2) + Math.max(0, UNSAFE.getDouble(srcPos + 16)));
				dstBlock.writeDouble(dstBlockAddr + i + 3,
						dstBlock.readDouble(dstBlockAddr + i + 3) + Math.max(0, UNSAFE.getDouble(srcPos + 24)));
				srcPos += 32L;
			}
			// The remaining elements get the same clamp, one at a time.
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) + Math.max(0, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source element, because Math.min(0, v) turns positives
	 * into zero: dst 5 with src -3 becomes 2, while src 4 leaves it at 5.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			// Only the source value is clamped; the destination value is read as it is before the
			// sum is written back.
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) + Math.min(0, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1,
						dstBlock.readDouble(dstBlockAddr + i + 1) + Math.min(0, UNSAFE.getDouble(srcPos + 8)));
				dstBlock.writeDouble(dstBlockAddr + i + 2,
						dstBlock.readDouble(dstBlockAddr + i + 2) + Math.min(0, UNSAFE.getDouble(srcPos + 16)));
				dstBlock.writeDouble(dstBlockAddr + i + 3,
						dstBlock.readDouble(dstBlockAddr + i + 3) + Math.min(0, UNSAFE.getDouble(srcPos + 24)));
				srcPos += 32L;
			}
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) + Math.min(0, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the matching destination element in place. The
	 * destination is the minuend, so dst 7 with src 2 becomes 5.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}
			// Both pairs are settled before this point, and the loops below are not rechecked
			// mid-way, so one validated block and position per side serves the whole pass.
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - UNSAFE.getDouble(srcPos));
				dstBlock.writeDouble(dstBlockAddr + i + 1,
						dstBlock.readDouble(dstBlockAddr + i + 1) - UNSAFE.getDouble(srcPos + 8));
				dstBlock.writeDouble(dstBlockAddr + i + 2,
						dstBlock.readDouble(dstBlockAddr + i + 2) - UNSAFE.getDouble(srcPos + 16));
				dstBlock.writeDouble(dstBlockAddr + i + 3,
						dstBlock.readDouble(dstBlockAddr + i + 3) - UNSAFE.getDouble(srcPos + 24));
				srcPos += 32L;
			}
			// The tail subtracts the elements the unrolled loop did not reach, keeping the same
			// one-to-eight pairing of i and srcPos.
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i, dstBlock.readDouble(dstBlockAddr + i) - UNSAFE.getDouble(srcPos));
				srcPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values: dst 5 with src 2 becomes 3, and with src -4 it stays
	 * 5 because Math.max(0, -4) is 0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			// The clamp comes before the subtraction, so a source of zero or below contributes
			// nothing to the element.
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) - Math.max(0, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1,
						dstBlock.readDouble(dstBlockAddr + i + 1) - Math.max(0, UNSAFE.getDouble(srcPos + 8)));
				dstBlock.writeDouble(dstBlockAddr + i + 2,
						dstBlock.readDouble(dstBlockAddr + i + 2) - Math.max(0, UNSAFE.getDouble(srcPos + 16)));
				dstBlock.writeDouble(dstBlockAddr + i + 3,
						dstBlock.readDouble(dstBlockAddr + i + 3) - Math.max(0, UNSAFE.getDouble(srcPos + 24)));

				srcPos += 32L;
			}
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) - Math.max(0, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, v), which adds the magnitude of a negative source: dst 5 with src -2
	 * becomes 7, while a positive source leaves the element unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			// For a negative source v, subtracting min(0, v) equals adding -v, which yields the
			// increase above.
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) - Math.min(0, UNSAFE.getDouble(srcPos)));
				dstBlock.writeDouble(dstBlockAddr + i + 1,
						dstBlock.readDouble(dstBlockAddr + i + 1) - Math.min(0, UNSAFE.getDouble(srcPos + 8)));
				dstBlock.writeDouble(dstBlockAddr + i + 2,
						dstBlock.readDouble(dstBlockAddr + i + 2) - Math.min(0, UNSAFE.getDouble(srcPos + 16)));
				dstBlock.writeDouble(dstBlockAddr + i + 3,
						dstBlock.readDouble(dstBlockAddr + i + 3) - Math.min(0, UNSAFE.getDouble(srcPos + 24)));
				srcPos += 32L;
			}
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i,
						dstBlock.readDouble(dstBlockAddr + i) - Math.min(0, UNSAFE.getDouble(srcPos)));
				srcPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the destination elements with the source values. Unlike the arithmetic
	 * operations, the previous destination contents are never read.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			// Each element is one raw read plus one store, with no read-modify-write.
			for (; srcPos < maxUnroll; i += 4) {
				dstBlock.writeDouble(dstBlockAddr + i, UNSAFE.getDouble(srcPos));
				dstBlock.writeDouble(dstBlockAddr + i + 1, UNSAFE.getDouble(srcPos + 8));
				dstBlock.writeDouble(dstBlockAddr + i + 2, UNSAFE.getDouble(srcPos + 16));
				dstBlock.writeDouble(dstBlockAddr + i + 3, UNSAFE.getDouble(srcPos + 24));
				srcPos += 32L;
			}
			for (; srcPos < maxPos; i++) {
				dstBlock.writeDouble(dstBlockAddr + i, UNSAFE.getDouble(srcPos));
				srcPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares the two vectors element by element after a size check and returns at the first
	 * difference. Values are compared through Double.doubleToLongBits, so NaN matches NaN while
	 * 0.0 does not match -0.0, unlike the == operator.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// The size check runs before the casts, so vectors of different length return false
			// even when they are not block vectors.
			if (source.size() != destination.size()) {
				return false;
			}

			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			// Nothing is unrolled here: maxUnroll is simply the end address, srcPos plus 8 bytes
			// per element, so 10 elements give srcPos + 80.
			long maxUnroll = srcPos + ((long) srcLen << 3);
			// An empty source skips the loop and yields true.
			for (int i = 0; srcPos < maxUnroll; i++) {
				if (Double.doubleToLongBits(UNSAFE.getDouble(srcPos)) != Double
						.doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i))) {
					// Returning from inside the try still runs the finally, so the fence is
					// released on both exits.
					return false;
				}
				srcPos += 8L;
			}
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Integer, long and float operators are not offered for these double vectors, and each such
	 * overload throws UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Combines each destination element with the matching source element through operator, called
	 * as operator(dst, src), and stores the result back into the destination; with (a, b) -> a *
	 * b, dst 3 and src 4 becomes 12.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// An inconsistent pair does not spin here. Instead, the whole call goes to
			// slowApplyAsDouble, which repeats the setup with volatile retries and does all the
			// work itself.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				slowApplyAsDouble(source, destination, operator);
				// Returning at once keeps the fast loops from running after the slow path has
				// already applied the operator; the finally below still releases this call's
				// fence.
				return;
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 16, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 24, dstBlock, dstBlockAddr);
				srcPos += 32L;
			}
			// The tail only runs when maxPos and maxUnroll differ; when they are equal, no range
			// is left past the unrolled loop.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Slow path that handles concurrent modifications by re-reading the blocks and positions with
	 * volatile reads until they are consistent.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		// Takes its own fence, even when called from applyAsDouble while that call still holds
		// one, and releases it in its own finally.
		Object fence = acquireFence();
		try {
			IBlockVector<DirectDoubleVectorBlock> src = (IBlockVector<DirectDoubleVectorBlock>) source;
			IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;

			int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectDoubleVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Both pairs are obtained by spinning on the volatile getters, so this path never
			// hands off again; it proceeds once both sides validate.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Slow path, concurrent modifications
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}
			// From here on it runs the same unrolled loop and tail as applyAsDouble, using the
			// pairs just validated.
			long srcPos = getPos(srcBlock, srcPostion, 3);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 3);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);
			int i = 0;
			for (; srcPos < maxUnroll; i += 4) {
				applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, srcPos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, srcPos + 16, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, srcPos + 24, dstBlock, dstBlockAddr);
				srcPos += 32L;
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
	 * Applies operator to destination element dstBlockAddr + i and the source double at raw
	 * address srcPos, writing the result back to that same destination element. Callers pass i and
	 * srcPos already offset, so i + k must go with srcPos + 8k.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, long srcPos,
			ArrayDoubleVector dstBlock, int dstBlockAddr) {
		dstBlock.writeDouble(dstBlockAddr + i,
				operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), UNSAFE.getDouble(srcPos)));
	}

	/**
	 * Applies the operator one element at a time to the elements left after the unrolled loop.
	 */
	protected static void doRemains(int i, DoubleBinaryOperator operator, long srcPos,
			ArrayDoubleVector dstBlock, int dstBlockAddr, long maxPos) {
		// i and srcPos are copies passed by value, so the caller's counters do not move. The loop
		// finishes the range up to maxPos one element at a time.
		for (; srcPos < maxPos; i++) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
			srcPos += 8L;
		}
	}
}
