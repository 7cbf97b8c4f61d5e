/*
 * Runs element-wise int operations that read from a buffer-backed block vector (source) and update
 * an array-backed block vector (destination). Each operation takes a fence from the base binding,
 * casts both arguments to block vectors and checks that the destination can hold the source's size
 * starting at index 0. It then takes a matched block/position pair from each side, turns each
 * position into an int offset inside its block, and loops over the elements. applyAsInt tries
 * plain reads first and hands off to slowApplyAsInt, which retries with volatile reads. The long,
 * double and float apply variants throw instead.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Source must be an IBlockVector of BufferIntegerVectorBlock and destination an IBlockVector of
 * ArrayIntegerVector; the unchecked casts in every method fail with ClassCastException only when a
 * block is actually used as the wrong type, not at the cast itself.
 */
public class BufferIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is taken before any size or block is read so the whole pass runs under it;
		// acquireFence may return null, which is why release is guarded in finally.
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			// The source size drives the loop, so a zero-length source does no element work;
			// checkIndex on the destination is the precondition that indices 0 to len fit there
			// before any write happens.
			final int len = src.size();
			dst.checkIndex(0, len);
			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			// Block and position are read as a pair because the offset derived from the position
			// is only meaningful inside that exact block; the cheaper plain reads are tried first.
			long srcPostion = src.getPosition();
			// Only when validateBlock rejects the plain-read pair are volatile reads repeated, and
			// the loop spins until a pair is accepted, so this can wait indefinitely if no valid
			// pair ever appears.
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			// Destination pair is obtained the same way and independently of the source pair, so
			// the two sides may be validated at slightly different moments.
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// getBlockPosition turns the long vector position into the int base offset within its
			// block; element i then lives at base + i in each block.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Destination element is incremented by the source element in place; int addition
				// wraps on overflow, e.g. MAX_VALUE plus 1 gives MIN_VALUE.
				dstBlock.addInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			// Release is skipped when no fence was handed out, matching the possibly null result
			// of acquireFence.
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);

			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Negative source values are clamped to zero before adding, so source -3 adds 0
				// and source 5 adds 5.
				dstBlock.addInt(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);

			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Positive source values are clamped to zero, so source 5 adds 0 while source -3
				// adds -3.
				dstBlock.addInt(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);

			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Subtraction is done as adding the negation; for MIN_VALUE the negation wraps to
				// MIN_VALUE itself, which under wrapping int arithmetic still gives the same
				// result as subtracting it.
				dstBlock.addInt(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);

			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Clamps first and then negates, so only positive source values are subtracted:
				// source 5 adds -5, source -3 adds 0.
				dstBlock.addInt(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);

			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Negating the min with zero subtracts only negative source values: source -3 adds
				// +3, source 5 adds 0; source MIN_VALUE still wraps to MIN_VALUE.
				dstBlock.addInt(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);
			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Overwrites rather than accumulates; destination elements at index len and beyond
				// are left untouched.
				dstBlock.writeInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// Sizes are compared before any cast, so vectors of different length return false
			// without touching blocks; the finally block still releases the fence on this early
			// return.
			if(source.size() != destination.size()) {
				return false;
			}

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			// Sizes are already equal here, so this check only fails if the destination's own
			// index range rejects its full size.
			dst.checkIndex(0, len);
			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Stops at the first differing element; a zero-length pair falls through to true.
				if(srcBlock.readInt(srcBlockAddr + i) != dstBlock.readInt(dstBlockAddr + i)) {
					return false;
				}
			}
			return true;
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);
			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Instead of spinning here, a rejected plain-read pair hands the whole call to
				// slowApplyAsInt, which acquires a second fence while this one is still held; the
				// return still runs this method's finally, releasing the outer fence after the
				// inner one.
				this.slowApplyAsInt(source, destination, operator);
				return;
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Even when the source pair was valid, the slow path rereads both sides from the
				// start, so no partial work from this attempt is carried over.
				this.slowApplyAsInt(source, destination, operator);
				return;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Elements are updated strictly in index order, and each operator call sees the
				// destination value written by earlier steps only at its own index.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		// Only the int operator path exists for this pairing; callers passing a long operator
		// always get UnsupportedOperationException.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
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
	 * Retrying counterpart of applyAsInt: same steps, but an invalid pair is retried with volatile
	 * reads until validateBlock accepts it rather than being handed off again.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

			final int len = src.size();
			dst.checkIndex(0, len);
			// atomic read block and read position;
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// This loop is what lets the fast path give up early: here the method keeps waiting
			// for a consistent source pair instead of returning.
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				}while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayIntegerVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();

			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				}while(!ABlockVector.validateBlock(dstBlock, dstPostion));
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for(int i = 0; i < len; i++) {
				// Shares applyOperation with the fast path so both paths give identical
				// per-element results.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if(fence != null) {
				releaseFence(fence);
			}
		}
	}

	protected static void applyOperation(int i, IntBinaryOperator operator, final BufferIntegerVectorBlock srcBlock, final int srcBlockAddr, final ArrayIntegerVector dstBlock, final int dstBlockAddr) {
		// The operator receives the current destination value first and the source value second,
		// and its result overwrites the destination; e.g. with (a, b) -> a - b, destination 10 and
		// source 3 becomes 7.
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), srcBlock.readInt(srcBlockAddr + i)));
	}
}
