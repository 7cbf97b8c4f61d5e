/*
 * Carries out element-wise addition, subtraction, copy, comparison and custom int operations
 * between a source and a destination vector, both stored in BufferIntegerVectorBlock blocks, with
 * results always written into the destination. Each implemented operation takes a fence from the
 * parent binding and casts both vectors to block vectors. It then checks the destination against
 * the source length and gets a block and position pair for each side that validateBlock accepts.
 * After turning each position into a block offset with getBlockPosition, it walks srcLen elements
 * at matching indices. The fence is given back in a finally block, so it is released even when a
 * cast, check or operator throws.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Only the source length drives the loops, so destination elements at index srcLen and beyond are
 * never read or changed by these operations.
 */
public class BufferIntegerToBufferIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// acquireFence may return null, so the finally block releases the fence only when one was
		// actually obtained.
		final Object fence = acquireFence();
		try {
			// Because of erasure, this cast checks only that the argument is an IBlockVector at
			// runtime. A vector holding some other block type fails later, with a
			// ClassCastException at the first getBlock assignment, not here.
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			// The destination is checked for the range starting at 0 and spanning srcLen before
			// any block is read. With an empty source, srcLen is 0 and the element loop below does
			// nothing.
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// The cheap plain getters are tried first, and the volatile getters are used only when
			// validateBlock rejects that pair.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					// Block and position are re-read together on every pass, so a block is never
					// paired with a position from an earlier read. The loop has no retry limit and
					// spins until validateBlock accepts a pair.
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// getBlockPosition reduces the long vector position to an int base offset inside the
			// block. Element i then sits at base plus i, so source and destination are aligned by
			// index, not by absolute offset.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Source element i is read at srcBlockAddr + i and passed to addInt at destination
				// offset dstBlockAddr + i. Unlike copyFrom, which uses writeInt, every method in
				// this addInt family hands addInt a transformed source value.
				dstBlock.addInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Negative source elements are clamped to 0 before they reach addInt, so only positive values
	 * contribute.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// For example, a source value of 5 passes 5 to addInt, while -3 becomes max(0, -3)
				// = 0.
				dstBlock.addInt(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Positive source elements are clamped to 0 before reaching addInt, so only negative values
	 * contribute.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// For example, -3 passes -3 to addInt, while 5 becomes min(0, 5) = 0.
				dstBlock.addInt(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The same loop as plus, except that addInt receives the negated source value.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// A source value of 4 passes -4. In int arithmetic, negating Integer.MIN_VALUE
				// gives Integer.MIN_VALUE itself, so that element passes unchanged.
				dstBlock.addInt(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Negative source elements are first clamped to 0, and the result is negated.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// For example, 5 passes -max(0, 5) = -5, while -3 passes -max(0, -3) = 0.
				dstBlock.addInt(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Positive source elements are first clamped to 0, and the result is negated, so each negative
	 * value passes as its magnitude.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// For example, -3 passes -min(0, -3) = 3, while 5 passes -min(0, 5) = 0.
				// Integer.MIN_VALUE passes unchanged because its negation overflows.
				dstBlock.addInt(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Uses writeInt rather than addInt, so the first srcLen destination elements are replaced by
	 * source values instead of receiving them through addInt.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				dstBlock.writeInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Compares element values at matching indices and returns true only when the sizes match and
	 * every element pair is equal. Two empty vectors therefore compare equal.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			// The size check runs before the casts and before checkIndex, so vectors of different
			// length return false without touching their blocks.
			if (source.size() != destination.size()) {
				return false;
			}

			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				if (srcBlock.readInt(srcBlockAddr + i) != dstBlock.readInt(dstBlockAddr + i)) {
					// Returns at the first unequal pair. The finally block still releases the
					// fence on this early exit.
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
	 * Fast path that reads each block and position only once through the plain getters. If either
	 * pair is rejected, it hands the whole operation to slowApplyAsInt instead of retrying here.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			final BufferIntegerVectorBlock srcBlock = src.getBlock();
			final long srcPostion = src.getPosition();
			// On rejection, nothing has been written yet, so restarting in slowApplyAsInt repeats
			// no element. That method takes its own fence while this one is still held, and this
			// fence is released by the outer finally after the return.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// We have to call the slow version
				slowApplyAsInt(source, destination, operator);
				return;
			}

			final BufferIntegerVectorBlock dstBlock = dst.getBlock();
			final long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// We have to call the slow version
				slowApplyAsInt(source, destination, operator);
				return;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				// Each index is handled by applyOperation, which both paths share, so both produce
				// the same per-element result.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Only the int operator form is implemented. The long, double and float forms always throw
	 * UnsupportedOperationException, naming the runtime class.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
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
	 * Retry variant of applyAsInt. It repeats the casts and destination check, then reads through
	 * the volatile getters until validateBlock accepts each block and position pair, as the
	 * arithmetic methods do.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> dst = (IBlockVector<BufferIntegerVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			BufferIntegerVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads destination and source element i, then calls the operator with the destination value
	 * first and the source value second, overwriting destination element i with the result. For
	 * example, with (a, b) -> a - b, a destination value of 10 and a source value of 3, it writes
	 * 7.
	 */
	protected static void applyOperation(int i, IntBinaryOperator operator, final BufferIntegerVectorBlock srcBlock, final int srcBlockAddr,
			final BufferIntegerVectorBlock dstBlock, final int dstBlockAddr) {
		dstBlock.writeInt(dstBlockAddr + i, operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), srcBlock.readInt(srcBlockAddr + i)));
	}

}
