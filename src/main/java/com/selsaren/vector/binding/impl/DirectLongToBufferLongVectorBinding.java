/*
 * Performs element-wise long arithmetic, copying, comparison and custom binary operations where
 * the source elements sit in raw memory read through UNSAFE.getLong and the destination elements
 * are read and written through a block's readLong and writeLong. Every supported operation
 * acquires a fence and runs dst.checkIndex(0, srcLen). It then resolves a valid block and position
 * for both vectors and walks the source by byte address while walking the destination by element
 * index. Most loops are unrolled four elements at a time with a one-element tail. The source is
 * only read; results are stored into the destination in place.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binds a {@link DirectLongVectorBlock} to a {@link BufferLongVectorBlock}
 *
 */
public class DirectLongToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index, in place; sums wrap
	 * on long overflow, so Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {
		// The fence is held for the whole operation and released in the finally block, so it is
		// released even when a cast, the index check or a read throws.
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			// Checked once before any element is touched, because the loops then write destination
			// indices from 0 upward without comparing against the destination's size themselves.
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// The first read uses the plain getters; only if that pair fails validation does the
			// code re-read block and position through the volatile getters, repeating until they
			// validate together. There is no retry limit, so the method keeps waiting for as long
			// as validation fails.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Same resolution for the destination; block and position are validated as a pair so
			// the element index computed below belongs to the block it indexes into.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// srcPos is a raw memory address, since it is handed straight to UNSAFE.getLong;
			// consecutive elements are 8 bytes apart.
			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			// dstBlockAddr is an element index, not a byte address: the loops add i to it, and i
			// grows by one per element.
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			// maxPos bounds the whole source run and maxUnroll bounds the part walked in 32-byte
			// steps of four elements; the tail loop covers whatever lies between them.
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			// pos and i advance in step, pos by 8 bytes and i by one per element, so i equals (pos
			// - srcPos) / 8 throughout; after two unrolled passes pos is srcPos + 64 and i is 8.
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) + UNSAFE.getLong(pos));
				dstBlock.writeLong(dstBlockAddr+i+1, dstBlock.readLong(dstBlockAddr+i+1) + UNSAFE.getLong(pos + 8));
				dstBlock.writeLong(dstBlockAddr+i+2, dstBlock.readLong(dstBlockAddr+i+2) + UNSAFE.getLong(pos + 16));
				dstBlock.writeLong(dstBlockAddr+i+3, dstBlock.readLong(dstBlockAddr+i+3) + UNSAFE.getLong(pos + 24));
			}
			// Continues from the pos and i left by the unrolled loop, handling the remaining
			// elements one at a time; it runs zero times when pos has already reached maxPos.
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) + UNSAFE.getLong(pos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source element: Math.max(0, x) turns negatives into
	 * zero, so a destination 5 with source -3 stays 5 and with source 3 becomes 8. Fence,
	 * validation and loop structure match plus.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) + Math.max(0L, UNSAFE.getLong(pos)));
				dstBlock.writeLong(dstBlockAddr+i+1, dstBlock.readLong(dstBlockAddr+i+1) + Math.max(0L, UNSAFE.getLong(pos + 8)));
				dstBlock.writeLong(dstBlockAddr+i+2, dstBlock.readLong(dstBlockAddr+i+2) + Math.max(0L, UNSAFE.getLong(pos + 16)));
				dstBlock.writeLong(dstBlockAddr+i+3, dstBlock.readLong(dstBlockAddr+i+3) + Math.max(0L, UNSAFE.getLong(pos + 24)));
			}
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) + Math.max(0L, UNSAFE.getLong(pos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source element through Math.min(0, x): a destination 5
	 * with source -3 becomes 2, while a source 3 adds zero and leaves 5.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) + Math.min(0L, UNSAFE.getLong(pos)));
				dstBlock.writeLong(dstBlockAddr+i+1, dstBlock.readLong(dstBlockAddr+i+1) + Math.min(0L, UNSAFE.getLong(pos + 8)));
				dstBlock.writeLong(dstBlockAddr+i+2, dstBlock.readLong(dstBlockAddr+i+2) + Math.min(0L, UNSAFE.getLong(pos + 16)));
				dstBlock.writeLong(dstBlockAddr+i+3, dstBlock.readLong(dstBlockAddr+i+3) + Math.min(0L, UNSAFE.getLong(pos + 24)));
			}
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) + Math.min(0L, UNSAFE.getLong(pos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index, storing
	 * destination minus source; differences wrap on overflow, so Long.MIN_VALUE minus 1 stores
	 * Long.MAX_VALUE.
	 */
	@Override
	public void minus(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) - UNSAFE.getLong(pos));
				dstBlock.writeLong(dstBlockAddr+i+1, dstBlock.readLong(dstBlockAddr+i+1) - UNSAFE.getLong(pos + 8));
				dstBlock.writeLong(dstBlockAddr+i+2, dstBlock.readLong(dstBlockAddr+i+2) - UNSAFE.getLong(pos + 16));
				dstBlock.writeLong(dstBlockAddr+i+3, dstBlock.readLong(dstBlockAddr+i+3) - UNSAFE.getLong(pos + 24));
			}
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr +i, dstBlock.readLong(dstBlockAddr +i) - UNSAFE.getLong(pos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source elements: a destination 5 with source 3 becomes 2, and with
	 * source -3 stays 5 because Math.max clamps the source to zero.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) - Math.max(0L, UNSAFE.getLong(pos)));
				dstBlock.writeLong(dstBlockAddr+i+1, dstBlock.readLong(dstBlockAddr+i+1) - Math.max(0L, UNSAFE.getLong(pos + 8)));
				dstBlock.writeLong(dstBlockAddr+i+2, dstBlock.readLong(dstBlockAddr+i+2) - Math.max(0L, UNSAFE.getLong(pos + 16)));
				dstBlock.writeLong(dstBlockAddr+i+3, dstBlock.readLong(dstBlockAddr+i+3) - Math.max(0L, UNSAFE.getLong(pos + 24)));
			}
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr +i, dstBlock.readLong(dstBlockAddr +i) - Math.max(0L, UNSAFE.getLong(pos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts the negative part of each source element, which raises the destination: 5 with
	 * source -3 becomes 8, while 5 with source 3 stays 5 because Math.min clamps it to zero.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, dstBlock.readLong(dstBlockAddr+i) - Math.min(0L, UNSAFE.getLong(pos)));
				dstBlock.writeLong(dstBlockAddr+i+1, dstBlock.readLong(dstBlockAddr+i+1) - Math.min(0L, UNSAFE.getLong(pos + 8)));
				dstBlock.writeLong(dstBlockAddr+i+2, dstBlock.readLong(dstBlockAddr+i+2) - Math.min(0L, UNSAFE.getLong(pos + 16)));
				dstBlock.writeLong(dstBlockAddr+i+3, dstBlock.readLong(dstBlockAddr+i+3) - Math.min(0L, UNSAFE.getLong(pos + 24)));
			}
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr +i, dstBlock.readLong(dstBlockAddr +i) - Math.min(0L, UNSAFE.getLong(pos)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites destination elements with the source values without reading the old ones, one
	 * destination element per source element, using the same unrolled walk as plus.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos<maxUnroll; pos += 32, i +=4) {
				dstBlock.writeLong(dstBlockAddr+i, UNSAFE.getLong(pos));
				dstBlock.writeLong(dstBlockAddr+i+1, UNSAFE.getLong(pos + 8));
				dstBlock.writeLong(dstBlockAddr+i+2, UNSAFE.getLong(pos + 16));
				dstBlock.writeLong(dstBlockAddr+i+3, UNSAFE.getLong(pos + 24));
			}
			for (; pos < maxPos; pos += 8, ++i) {
				dstBlock.writeLong(dstBlockAddr+i, UNSAFE.getLong(pos));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares sizes first and then the elements by value, returning false at the first mismatch;
	 * unlike the other operations it walks the source one element at a time with no unrolled loop.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// The size test runs before the casts and block lookups, so vectors of different
			// lengths return false without touching either block; the finally block still releases
			// the fence.
			if (source.size() != destination.size()) {
				return false;
			}

			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// The end address is computed inline as srcLen elements of 8 bytes, so 10 elements end
			// at srcPos + 80. The long cast before the shift keeps large sizes from overflowing
			// int: 300,000,000 elements span 2,400,000,000 bytes, more than Integer.MAX_VALUE.
			final long maxUnroll = srcPos + ((long) srcLen << 3);

			int i = 0;
			for (long pos = srcPos; pos< maxUnroll; pos += 8, ++i) {
				// Returning from inside the try still runs the finally block, so the fence is
				// released on this early false as well.
				if (UNSAFE.getLong(pos) != dstBlock.readLong(dstBlockAddr+i)) {
					return false;
				}
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only after every element pair matched and the fence has been released.
		return true;
	}

	/**
	 * Int, double and float operators are rejected with UnsupportedOperationException; applyAsLong
	 * is the only apply variant this binding carries out.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Replaces each destination element with operator.applyAsLong(destination value, source
	 * value). Unlike the arithmetic methods, it does not spin when the first plain read fails
	 * validation but hands the whole call to slowApplyAsLong.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// On a failed plain read the work restarts in slowApplyAsLong, which re-reads both
			// vectors and spins on the volatile getters; it acquires its own fence while this
			// call's fence is still held, and this one is released by the finally block after it
			// returns.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				slowApplyAsLong(source, destination, operator);
				return;
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();

			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsLong(source, destination, operator);
				return ;
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos< maxUnroll; pos += 32, i += 4) {
				// The operator receives the destination value first and the source value second,
				// so with subtraction the result is destination minus source; non-commutative
				// operators depend on this order.
				applyOperation(i, operator, pos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, pos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, pos + 16, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, pos + 24, dstBlock, dstBlockAddr);
			}
			// doRemains is skipped when the unrolled bound already equals the end; otherwise it
			// finishes the elements from the pos and i the unrolled loop stopped at.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, pos, dstBlock, dstBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Does the same work as applyAsLong, but resolves each block and position pair by spinning on
	 * the volatile getters until validation passes instead of delegating further.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<DirectLongVectorBlock> src = (IBlockVector<DirectLongVectorBlock>)source;
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>)destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final long srcPos = getPos(srcBlock, srcPostion, 3); // 3 = log(elementSize)
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			
			
			final long maxPos = getMaxPos(srcPos, srcLen, 3);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 3, 32);

			int i = 0;
			long pos = srcPos;
			for (; pos< maxUnroll; pos += 32, i += 4) {
				applyOperation(i, operator, pos, dstBlock, dstBlockAddr);
				applyOperation(i + 1, operator, pos + 8, dstBlock, dstBlockAddr);
				applyOperation(i + 2, operator, pos + 16, dstBlock, dstBlockAddr);
				applyOperation(i + 3, operator, pos + 24, dstBlock, dstBlockAddr);
			}
			if (maxPos != maxUnroll) {
				doRemains(i, operator, pos, dstBlock, dstBlockAddr, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Applies the operator to one element: reads the destination at dstBlockAddr + i and the
	 * source at byte address srcPos, then writes the result back to the same destination index.
	 * Here srcPos is the address of that single element, not the start of the run.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, long srcPos, BufferLongVectorBlock dstBlock, int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), UNSAFE.getLong(srcPos)));
	}

	/**
	 * Processes the tail one element at a time from address srcPos and destination offset i,
	 * stepping 8 bytes and one index per element until maxPos. With i at 8, srcPos at start + 64
	 * and maxPos at start + 80, it handles destination offsets 8 and 9.
	 */
	protected static void doRemains(int i, LongBinaryOperator operator, long srcPos, BufferLongVectorBlock dstBlock, int dstBlockAddr, long maxPos) {
		for (long pos = srcPos; pos< maxPos; pos += 8, ++i) {
			applyOperation(i, operator, pos, dstBlock, dstBlockAddr);
		}
	}
	
	
}
