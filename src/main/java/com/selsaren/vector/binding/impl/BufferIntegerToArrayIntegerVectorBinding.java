/*
 * Applies element-wise addition, subtraction, copying, comparison and a caller-supplied int
 * operator from a block-backed int source into the int[] of an ArrayIntegerVector, writing results
 * in place. Each implemented operation follows the same order: acquire a fence, cast both vectors,
 * check the destination against the source size, obtain a block and position that
 * ABlockVector.validateBlock accepts, turn the position into an offset inside that block, then
 * loop over indices 0 to size-1 reading the source with readInt(offset + i). The fence is released
 * in a finally block only when acquireFence returned non-null, so early returns and exceptions
 * still release it. applyAsInt uses the first block snapshot if valid and otherwise defers to
 * slowApplyAsInt; the long, double and float operator variants throw.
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
 * BufferIntegerToArrayIntegerVectorBinding implementation
 */
public class BufferIntegerToArrayIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index using int arithmetic,
	 * which wraps on overflow: dst 2147483647 plus source 1 stores -2147483648.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence may be null, which is why every finally block checks it before calling
		// releaseFence.
		final Object fence = acquireFence();

		try {
			// Unchecked casts: vectors of any other concrete type fail with ClassCastException
			// here, before any block is read or any element written.
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			// Runs before the array is touched because the loop writes dstArray[0] to
			// dstArray[srcLen - 1]; a srcLen of 0 makes the loop a no-op.
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// The cheap getBlock/getPosition snapshot is used directly when validateBlock accepts
			// it; otherwise the empty-bodied loop re-reads both through the volatile getters until
			// a pair passes, busy-waiting with no timeout or pause.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			// The long position is reduced to an int offset inside srcBlock, and source element i
			// is then read at offset + i.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			// Results are stored directly into the array returned by getUnderlying; no separate
			// write-back step follows the loop.
			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				dstArray[i] = dstArray[i] + srcBlock.readInt(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Math.max(0, v) turns negative source values into 0, so only positive values
				// change the destination: source [-4, 5] on destination [1, 1] gives [1, 6].
				dstArray[i] = dstArray[i] + Math.max(0, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Math.min(0, v) keeps only negative source values: source [-4, 5] on destination
				// [1, 1] gives [-3, 1].
				dstArray[i] = dstArray[i] + Math.min(0, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Same wrapping rule as plus: dst 10 minus source 3 stores 7, while -2147483648
				// minus 1 wraps to 2147483647.
				dstArray[i] = dstArray[i] - srcBlock.readInt(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Only positive source values are subtracted: source [-4, 5] on destination [1, 1]
				// gives [1, -4].
				dstArray[i] = dstArray[i] - Math.max(0, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Subtracting min(0, v) adds the magnitude of each negative value and leaves the
				// rest unchanged: source [-4, 5] on destination [1, 1] gives [5, 1].
				dstArray[i] = dstArray[i] - Math.min(0, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Overwrites instead of accumulating; destination elements at index srcLen and
				// above keep their previous values.
				dstArray[i] = srcBlock.readInt(srcBlockAddr + i);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			// The size check comes before the casts and the block snapshot, so vectors of
			// different length return false cheaply; two empty vectors skip the loop and return
			// true.
			if (source.size() != destination.size()) {
				return false;
			}

			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			// Returns at the first mismatching index; the finally block still releases the fence
			// on that early return.
			for (int i = 0; i < srcLen; i++) {
				if (srcBlock.readInt(srcBlockAddr + i) != dstArray[i]) {
					return false;
				}
			}

			// Actually both vector are equals
			return true;
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * The operator gets the current destination value as its left operand and the source value as
	 * its right, and the result replaces the destination value: (a, b) -> a * b with dst 3 and
	 * source 4 stores 12.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Unlike the other methods, a rejected first snapshot is not spun on here;
			// slowApplyAsInt acquires its own fence while this one is still held, and this
			// method's finally releases the outer fence after it returns.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// we will double check things inside loop
				slowApplyAsInt(source, destination, operator);
				return;
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Throws on every call, whatever the arguments.
	 */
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

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Repeats the whole sequence, including a fresh size check and block snapshot, then spins on
	 * the volatile getters until validateBlock accepts a pair before applying the operator element
	 * by element.
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayIntegerVector dst = (ArrayIntegerVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final int[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Per-element step shared by both apply paths: reads source element i at srcBlockAddr + i and
	 * overwrites dstArray[i] with operator(dstArray[i], source value).
	 */
	protected static void applyOperation(final int i,
			final IntBinaryOperator operator,
			BufferIntegerVectorBlock srcBlock,
			final int srcBlockAddr,
			final int[] dstArray) {
		dstArray[i] = operator.applyAsInt(dstArray[i], srcBlock.readInt(srcBlockAddr + i));
	}

}
