/*
 * Combines a source vector whose ints sit in raw memory with a destination vector backed by an int
 * block, element by element, and writes each result back into the destination. Every public
 * operation follows the same path: take a fence, cast both vectors, check the destination against
 * the source length, and obtain a block and position pair for each side that
 * ABlockVector.validateBlock accepts. It then walks the source by byte address and the destination
 * by int index. Most loops process four ints per 16-byte step and finish the tail one int at a
 * time.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Optimizations for direct integer vector blocks
 */
public class DirectIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each source int to the destination int at the same index, with Java int wraparound on
	 * overflow; for example, destination 7 and source -2 give 5. The source length decides how
	 * many elements are touched, so any extra destination elements keep their values.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// acquireFence may return null; the finally block releases only a non-null fence, and it
		// runs on every exit, including exceptions from the casts or the index check.
		Object fence = acquireFence();
		try {
			// With erased generics this cast only checks IBlockVector; a vector holding another
			// block type fails with ClassCastException when getBlock's result is assigned below.
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			// The destination range is checked against the source length before any pointer is
			// resolved or any element is written.
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// The plain reads are tried first. Only if validateBlock rejects that pair does the
			// loop below reread both values through the volatile getters, reassigning block and
			// position together so they come from the same pass. The loop has no back-off or
			// limit, so it spins until a valid pair is seen.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// The destination pair is resolved the same way, on its own, after the source pair is
			// settled.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			// getPos turns the source block and position into a byte address; the shift of 2 means
			// each element is 4 bytes, so source index k sits at srcPos + 4k.
			long srcPos = getPos(srcBlock, srcPostion, 2);
			// The destination is addressed by int index, not by bytes: element k is at
			// dstBlockAddr + k.
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			// maxPos ends the whole range and maxUnroll ends the part covered by 16-byte steps of
			// four ints each; whatever lies between them is handled by the tail loop.
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			// srcPos moves 16 bytes while i moves 4, keeping byte address and destination index in
			// step. After one pass the next group starts at source element 4 and destination
			// element 4.
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr +     i,     dstBlock.readInt(dstBlockAddr +     i)     +     UNSAFE.getInt(srcPos));
				dstBlock.writeInt(dstBlockAddr + 1 + i, dstBlock.readInt(dstBlockAddr + 1 + i) + UNSAFE.getInt(srcPos +  4));
				dstBlock.writeInt(dstBlockAddr + 2 + i, dstBlock.readInt(dstBlockAddr + 2 + i) + UNSAFE.getInt(srcPos +  8));
				dstBlock.writeInt(dstBlockAddr + 3 + i, dstBlock.readInt(dstBlockAddr + 3 + i) + UNSAFE.getInt(srcPos + 12));
				srcPos += 16L;
				i += 4;
			}
			// Tail loop: if maxUnroll stops 8 bytes before maxPos, two more ints are added here
			// one at a time; if the two bounds are equal, nothing runs.
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + UNSAFE.getInt(srcPos));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only the positive part of each source int. Math.max(0, v) turns negatives into 0, so
	 * source -3 leaves the destination unchanged while source 5 adds 5. Setup and loop bounds
	 * match plus.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr +     i,     dstBlock.readInt(dstBlockAddr +     i)     +     Math.max(0,UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + 1 + i, dstBlock.readInt(dstBlockAddr + 1 + i) + Math.max(0,UNSAFE.getInt(srcPos +  4)));
				dstBlock.writeInt(dstBlockAddr + 2 + i, dstBlock.readInt(dstBlockAddr + 2 + i) + Math.max(0,UNSAFE.getInt(srcPos +  8)));
				dstBlock.writeInt(dstBlockAddr + 3 + i, dstBlock.readInt(dstBlockAddr + 3 + i) + Math.max(0,UNSAFE.getInt(srcPos + 12)));
				srcPos += 16L;
				i += 4;
			}
			// The tail applies the same clamp as the unrolled body, so every element is treated
			// alike whichever loop reaches it.
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + Math.max(0,UNSAFE.getInt(srcPos)));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each source int. Math.min(0, v) maps positives to 0, so
	 * source 4 leaves the destination as is and source -4 lowers it by 4.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr +     i,     dstBlock.readInt(dstBlockAddr +     i)     +     Math.min(0,UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + 1 + i, dstBlock.readInt(dstBlockAddr + 1 + i) + Math.min(0,UNSAFE.getInt(srcPos +  4)));
				dstBlock.writeInt(dstBlockAddr + 2 + i, dstBlock.readInt(dstBlockAddr + 2 + i) + Math.min(0,UNSAFE.getInt(srcPos +  8)));
				dstBlock.writeInt(dstBlockAddr + 3 + i, dstBlock.readInt(dstBlockAddr + 3 + i) + Math.min(0,UNSAFE.getInt(srcPos + 12)));
				srcPos += 16L;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) + Math.min(0,UNSAFE.getInt(srcPos)));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source int from the destination int at the same index, destination first:
	 * destination 10 and source 3 give 7. Results wrap on int overflow, as with plus.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				// The destination value is read just before its own write, so each element is
				// updated in place without a temporary buffer.
				dstBlock.writeInt(dstBlockAddr +     i,     dstBlock.readInt(dstBlockAddr +     i)     -     UNSAFE.getInt(srcPos));
				dstBlock.writeInt(dstBlockAddr + 1 + i, dstBlock.readInt(dstBlockAddr + 1 + i) - UNSAFE.getInt(srcPos +  4));
				dstBlock.writeInt(dstBlockAddr + 2 + i, dstBlock.readInt(dstBlockAddr + 2 + i) - UNSAFE.getInt(srcPos +  8));
				dstBlock.writeInt(dstBlockAddr + 3 + i, dstBlock.readInt(dstBlockAddr + 3 + i) - UNSAFE.getInt(srcPos + 12));
				srcPos += 16L;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - UNSAFE.getInt(srcPos));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values; negatives are clamped to 0 and change nothing.
	 * Destination 10 with source 3 gives 7, and with source -3 it stays 10.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr +     i,     dstBlock.readInt(dstBlockAddr +     i)     -     Math.max(0,UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + 1 + i, dstBlock.readInt(dstBlockAddr + 1 + i) - Math.max(0,UNSAFE.getInt(srcPos +  4)));
				dstBlock.writeInt(dstBlockAddr + 2 + i, dstBlock.readInt(dstBlockAddr + 2 + i) - Math.max(0,UNSAFE.getInt(srcPos +  8)));
				dstBlock.writeInt(dstBlockAddr + 3 + i, dstBlock.readInt(dstBlockAddr + 3 + i) - Math.max(0,UNSAFE.getInt(srcPos + 12)));
				srcPos += 16L;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - Math.max(0, UNSAFE.getInt(srcPos)));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, v), so only negative source values matter, and they raise the
	 * destination: destination 10 with source -3 gives 13. A source of Integer.MIN_VALUE wraps,
	 * because in int arithmetic subtracting it equals adding it.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr +     i,     dstBlock.readInt(dstBlockAddr +     i)     -     Math.min(0,UNSAFE.getInt(srcPos)));
				dstBlock.writeInt(dstBlockAddr + 1 + i, dstBlock.readInt(dstBlockAddr + 1 + i) - Math.min(0,UNSAFE.getInt(srcPos +  4)));
				dstBlock.writeInt(dstBlockAddr + 2 + i, dstBlock.readInt(dstBlockAddr + 2 + i) - Math.min(0,UNSAFE.getInt(srcPos +  8)));
				dstBlock.writeInt(dstBlockAddr + 3 + i, dstBlock.readInt(dstBlockAddr + 3 + i) - Math.min(0,UNSAFE.getInt(srcPos + 12)));
				srcPos += 16L;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, dstBlock.readInt(dstBlockAddr + i) - Math.min(0, UNSAFE.getInt(srcPos)));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites destination elements from index 0 up to the source length with the source ints,
	 * without reading the destination; elements past that length keep their values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				dstBlock.writeInt(dstBlockAddr +     i,     UNSAFE.getInt(srcPos));
				dstBlock.writeInt(dstBlockAddr + 1 + i, UNSAFE.getInt(srcPos +  4));
				dstBlock.writeInt(dstBlockAddr + 2 + i, UNSAFE.getInt(srcPos +  8));
				dstBlock.writeInt(dstBlockAddr + 3 + i, UNSAFE.getInt(srcPos + 12));
				srcPos += 16L;
				i += 4;
			}
			while (srcPos < maxPos) {
				dstBlock.writeInt(dstBlockAddr + i, UNSAFE.getInt(srcPos));
				srcPos += 4L;
				i++;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares element by element and returns false at the first mismatch; the finally block still
	 * releases the fence on that early return. A size mismatch returns false before any cast or
	 * block lookup.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			if (source.size() != destination.size()) {
				return false;
			}
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			// No unrolling here: the bound is srcPos plus srcLen shifted by 2, so 5 elements give
			// srcPos + 20, and the loop steps 4 bytes per element.
			long maxUnroll = srcPos + ((long) srcLen << 2);
			int i = 0;
			while (srcPos < maxUnroll) {
				if (UNSAFE.getInt(srcPos) != dstBlock.readInt(dstBlockAddr + i)){
						return false;
				}
				srcPos += 4L;
				i++;
			}
		}
		finally {
				if (fence != null) {
				releaseFence(fence);
			}
		}
		// Reached only after all srcLen elements matched, including the case of two empty vectors,
		// where the loop never runs.
		return true;
}

	/**
	 * Replaces each destination element d with operator.applyAsInt(d, s), where s is the source
	 * element at the same index; with a multiplying operator, d 3 and s 4 give 12. Unlike the
	 * other operations, it does not spin on a pair that fails validation.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// On a failed first read it calls slowApplyAsInt, which takes its own fence and does
			// the spinning. The fence taken here is still held during that call and is released
			// only by this method's finally block after it returns.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				slowApplyAsInt(source,destination,operator);
				return;
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// The source pair has already validated here, but a destination failure still sends
			// all the work to slowApplyAsInt, which resolves both pairs again. Nothing has been
			// written yet, so no element gets the operator twice.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsInt(source,destination,operator);
				return;
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i,operator,srcPos,dstBlock,dstBlockAddr);
				applyOperation(i+1,operator,srcPos + 4,dstBlock,dstBlockAddr);
				applyOperation(i+2,operator,srcPos + 8,dstBlock,dstBlockAddr);
				applyOperation(i+3,operator,srcPos + 12,dstBlock,dstBlockAddr);
				srcPos += 16L;
				i += 4;
			}
			// doRemains is skipped when the unrolled loop ended exactly at maxPos, leaving no
			// tail.
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}
	}
	finally {
		if (fence != null) {
			releaseFence(fence);
		}
	}

	}

	/**
	 * Only int operators are handled by this binding; this method and the two below throw
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class "+getClass().getName());
	}

	/**
	 * Same computation as applyAsInt, but when a block and position pair fails validation it
	 * rereads the volatile values until one passes instead of handing off. It is protected, so a
	 * subclass can replace this fallback path.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			IBlockVector<DirectIntegerVectorBlock> src = (IBlockVector<DirectIntegerVectorBlock>) source;
			IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;
			int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			DirectIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// One of the vectors have been reallocated, recompute pointers
				}
			}
			long srcPos = getPos(srcBlock, srcPostion, 2);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			long maxPos = getMaxPos(srcPos, srcLen, 2);
			long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);
			int i = 0;
			while (srcPos < maxUnroll) {
				applyOperation(i,operator,srcPos,dstBlock,dstBlockAddr);
				applyOperation(i+1,operator,srcPos + 4,dstBlock,dstBlockAddr);
				applyOperation(i+2,operator,srcPos + 8,dstBlock,dstBlockAddr);
				applyOperation(i+3,operator,srcPos + 12,dstBlock,dstBlockAddr);
				srcPos += 16L;
				i += 4;
			}
			if (maxPos != maxUnroll) {
				doRemains(i, operator, srcPos, dstBlock, dstBlockAddr, maxPos);
			}
	}
	finally {
		if (fence != null) {
			releaseFence(fence);
		}
	}
	}

	/**
	 * Reads destination element i, passes it as the left operand and the source int at srcPos as
	 * the right, and writes the result back to element i. Callers must pass srcPos already
	 * advanced to that element, because i is added only to the destination address.
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator, long srcPos, ArrayIntegerVector dstBlock, int dstBlockAddr) {
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), UNSAFE.getInt(srcPos)));
	}

	/**
	 * Continues from the index i and address srcPos where the unrolled loop stopped, one element
	 * per 4 bytes until srcPos reaches maxPos. i and srcPos are local copies, so the caller's
	 * variables do not move.
	 */
	protected static void doRemains(int i, IntBinaryOperator operator, long srcPos, ArrayIntegerVector dstBlock,
			int dstBlockAddr, long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(i, operator, srcPos, dstBlock, dstBlockAddr);
			srcPos += 4L;
			i++;
		}
	}
}
