/*
 * Applies element-wise operations from a vector whose blocks hold ints to a vector whose blocks
 * hold longs, either accumulating into or overwriting the destination in place. Each operation
 * takes a fence from the base binding and casts both vectors to block vectors. It then reads each
 * vector's block and position and re-reads them until the pair is consistent, turns the positions
 * into block offsets, and walks the source size element by element. The fence is released in a
 * finally block. The long-operator path first tries a single check and falls back to a retrying
 * slow path, while the int, double and float operator variants throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.buffer.impl.BufferLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The casts to the block-vector types are unchecked generics, so passing vectors backed by other
 * block types fails with a ClassCastException when a block is assigned to a typed local, before
 * any element is written.
 */
public class BufferIntegerToBufferLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source int, widened to long, into the destination element at the same index;
	 * destination elements at or beyond the source length are left untouched.
	 */
	@Override
	public void plus(IVector source, IVector destination) {

		// The fence is taken before any block is read and released in finally even if a cast or
		// range check throws; a null fence means there is nothing to release.
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			// The size is read once, and this snapshot bounds the loop, so the element count stays
			// fixed for the rest of the call.
			final int srcLen = src.size();
			// The range check runs before any block is touched, so a destination that rejects the
			// source length fails with nothing yet modified.
			dst.checkIndex(0, srcLen);

			// Block and position come from two separate plain reads, so a concurrent resize
			// between them can pair an old block with a new position, or the reverse;
			// validateBlock detects such a mismatch.
			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Re-reads both values through the volatile getters until they validate together;
				// the empty loop body spins with no bound or pause until a consistent pair is
				// seen.
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			// The destination pair is validated separately from the source pair, since each vector
			// can be resized on its own.
			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			// Positions are long values, but the blocks are indexed by int offsets; element i
			// lives at offset + i in each block, so source and destination may start at different
			// offsets within their blocks.
			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// An empty source runs no iterations and leaves the destination unchanged.
			for (int i = 0; i < srcLen; ++i) {
				dstBlock.addLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only the non-negative part of each source element: for source values 3 and -2 the
	 * destination gains 3 and 0.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				// The clamp happens on the int before it is widened, so zero and positive values
				// pass through unchanged.
				dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only the non-positive part of each source element: for source values 3 and -2 the
	 * destination gains 0 and -2.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts each source element by adding its negation, so a source value of 4 turns a
	 * destination value of 10 into 6.
	 */
	@Override
	public void minus(IVector source, IVector destination) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				dstBlock.addLong(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts only the positive part of each source element: for source values 5 and -4 the
	 * destination loses 5 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				// The value is clamped first, then negated, so negative source values contribute
				// 0.
				dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Subtracts only the negative part of each source element, which raises the destination: for
	 * source values 5 and -4 the destination gains 0 and 4.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				// min(0, -4) is -4, and negating it adds 4; positive source values yield min 0 and
				// leave the element unchanged.
				dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Overwrites rather than accumulates: each destination element becomes the widened source
	 * value at the same index, and destination elements past the source length keep their old
	 * values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; ++i) {
				dstBlock.writeLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Returns false for every pair without reading either vector.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	/**
	 * Only the long operator is supported for an int-to-long binding; this variant always throws.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Combines each destination long with the matching source int through the operator and stores
	 * the result back in the destination. Unlike the other operations, it checks each block and
	 * position pair only once and hands off to the slow path on a mismatch.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {

		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// The slow path runs while this call's fence is still held and acquires a fence of
				// its own; this method's finally block releases the first fence after the slow
				// path returns.
				slowApplyAsLong(source, destination, operator);
				return;
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// Reached only after the source pair was valid; the slow path starts over and
				// reads both vectors again rather than reusing the source block found here.
				slowApplyAsLong(source, destination, operator);
				return;
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// Each index is handled by applyOperation, so the operator is called exactly srcLen
			// times, in ascending index order.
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
	 * Double results cannot be stored in long blocks through this binding; this variant always
	 * throws.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Float results are not supported for this pairing either; this variant always throws.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback for applyAsLong that spins on the volatile getters until both block and position
	 * pairs validate, then runs the same per-element loop.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			@SuppressWarnings("unchecked")
			final IBlockVector<BufferLongVectorBlock> dst = (IBlockVector<BufferLongVectorBlock>) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {
				}
			}

			BufferLongVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// Double check just in case a resizing has occurred between the two getter calls.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
						dstPostion = dst.getPositionVolatile())) {
				}
			}

			int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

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
	 * The operator receives the current destination value first and the widened source value
	 * second; for example, with a subtracting operator, a destination value of 10 and a source
	 * value of 3 give 7, which is written back to the same destination slot.
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, BufferIntegerVectorBlock srcBlock,
			int srcBlockAddr, BufferLongVectorBlock dstBlock, int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i, operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i),
				srcBlock.readInt(srcBlockAddr + i)));
	}

}
