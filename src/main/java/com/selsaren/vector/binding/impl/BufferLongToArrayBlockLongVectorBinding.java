/*
 * Runs element-wise operations from a source block vector whose block is a BufferLongVectorBlock
 * into a destination block vector whose block is an ArrayLongVector. Every operation takes a fence
 * from acquireFence and checks the destination against the source length. It then resolves each
 * vector's block and position, spinning on volatile reads until validateBlock accepts the pair,
 * and turns each position into an in-block offset with getBlockPosition. The loop visits srcLen
 * elements, and the fence is released in a finally block when it is non-null. The int, double and
 * float apply variants throw, and applyAsLong tries a non-spinning path before handing off to
 * slowApplyAsLong.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * <p>
 * Binding class for buffer long vector of type {@link BufferLongVectorBlock} to vector of type {@link ArrayLongVector}.
 * </p>
 * 
  */
public class BufferLongToArrayBlockLongVectorBinding extends AVectorBinding {


	/**
	 * Adds each source element to the destination element at the same index, for example
	 * destination [1, 2, 3] plus source [10, 20, 30] gives [11, 22, 33].
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is taken before any vector state is read, and the finally block releases it
		// only when acquireFence returned something other than null.
		Object fence = acquireFence();
		try {
			// These generic casts are unchecked, so a source that is not an IBlockVector fails
			// here with ClassCastException, while a block of another type fails only when
			// getBlock's result is assigned below.
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			// The element count comes from the source alone, so destination elements at or beyond
			// srcLen are never touched by the loop.
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Plain getters are tried first; only when validateBlock rejects that pair does the
			// loop re-read block and position together through the volatile getters, repeating
			// with no timeout until they validate.
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			// The destination is resolved only after the source pair has validated, using the same
			// plain-then-volatile sequence.
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			// Both offsets are computed once from the validated positions, so element i lives at
			// offset + i in each block for the whole loop.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				dstBlock.addLong(dstBlockAddr + i, srcBlock.readLong(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Adds only the positive part of each source element to the destination.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				// Math.max(0, v) turns negatives into zero, so source [-5, 7] adds 0 and 7.
				dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Adds only the negative part of each source element to the destination.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				// Math.min(0, v) turns positives into zero, so source [-5, 7] adds -5 and 0.
				dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each source element from the destination element at the same index.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				// Subtraction is done by adding the negated value; in Java negating Long.MIN_VALUE
				// yields Long.MIN_VALUE itself.
				dstBlock.addLong(dstBlockAddr + i, -srcBlock.readLong(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive part of each source element.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				// Source [-5, 7] gives -max(0, -5) = 0 and -max(0, 7) = -7, so only positive
				// values lower the destination.
				dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcBlock.readLong(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Subtracts only the negative part of each source element, which raises the destination by the
	 * magnitude of each negative value.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				// Source [-5, 7] gives -min(0, -5) = 5 and -min(0, 7) = 0, so only negative values
				// change the destination.
				dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcBlock.readLong(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values instead of
	 * accumulating into them.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}


			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				// writeLong replaces the destination value, unlike the addLong calls in the
				// arithmetic methods.
				dstBlock.writeLong(dstBlockAddr + i, srcBlock.readLong(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Returns true only when both vectors have the same size and every element pair read from the
	 * resolved blocks is equal.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		Object fence = acquireFence();
		try {
			// A size mismatch returns false before any cast or block resolution, and the finally
			// block still releases the fence.
			if (source.size() != destination.size()) {
				return false;
			}
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// The first differing element ends the scan with false; two empty vectors skip the
				// loop and compare equal.
				if (srcBlock.readLong(srcBlockAddr + i) != dstBlock.readLong(dstBlockAddr + i)) {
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
	 * Throws without acquiring a fence, so nothing needs releasing.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies operator element by element and stores each result in the destination, without
	 * spinning when the first reads already validate.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			// On an invalid source pair the work is delegated, and slowApplyAsLong takes its own
			// fence while this one is still held; the outer fence is released by the finally block
			// after the return.
			if (!valid) {
				// Fall back to the slower path that waits for a valid block
				slowApplyAsLong(source, destination, operator);
				return;
			} else {
				ArrayLongVector dstBlock = dst.getBlock();
				long dstPostion = dst.getPosition();
				valid = ABlockVector.validateBlock(dstBlock, dstPostion);
				// The destination pair gets the same fallback; nothing has been written yet, so
				// the slow path starts from a clean state.
				if (!valid) {
					// Fall back to the slower path that waits for a valid block
					slowApplyAsLong(source, destination, operator);
					return;
				}

				final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
				final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

				// Each index goes through applyOperation, so the fast and slow paths compute
				// identical results.
				for (int i = 0; i < srcLen; i++) {
					applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
				}
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Throws without acquiring a fence.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Throws without acquiring a fence.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}


	/**
	 * Repeats the whole resolution under its own fence, using the same spin-until-valid loops as
	 * the arithmetic methods, then runs the same per-element operation as applyAsLong.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		// Same as #applyAsLong, but spins on volatile reads until both blocks are valid
		Object fence = acquireFence();
		try {
			final IBlockVector<BufferLongVectorBlock> src = (IBlockVector<BufferLongVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			// Because the range check runs again here, a failure in the slow path surfaces even
			// after applyAsLong has passed its own check.
			dst.checkIndex(0, srcLen);

			BufferLongVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			boolean valid = ABlockVector.validateBlock(srcBlock, srcPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Wait for validation
				}
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			valid = ABlockVector.validateBlock(dstBlock, dstPostion);
			if (!valid) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Wait for validation
				}
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}


	/**
	 * Passes the current destination value as the left operand and the source value as the right
	 * one, then overwrites the destination with the result; with (a, b) -> a * b, destination 3
	 * and source 4 give 12, and Long::sum reproduces plus.
	 */
	protected static void applyOperation(final int i, LongBinaryOperator operator, BufferLongVectorBlock srcBlock, final int srcBlockAddr, ArrayLongVector dstBlock, final int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcBlock.readLong(srcBlockAddr + i)));
	}
}
