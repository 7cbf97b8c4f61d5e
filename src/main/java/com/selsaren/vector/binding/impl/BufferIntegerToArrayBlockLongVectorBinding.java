/*
 * Applies element-wise arithmetic from a block vector of ints held in a buffer block onto a block
 * vector backed by long arrays. Each operation casts both vectors, range-checks the destination
 * against the source length, and snapshots each side's block and position, retrying with volatile
 * reads until validateBlock accepts the pair. It then turns positions into in-block offsets and
 * walks the source length, reading an int and adding or writing a long at the same index. A fence
 * is taken first and released in finally when non-null, and applyAsLong hands off to
 * slowApplyAsLong when its single plain snapshot fails validation.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.buffer.impl.BufferIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Among the apply variants only applyAsLong is implemented here; equals returns false for any pair
 * of arguments.
 */
public class BufferIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, final IVector destination) {
		// Taken before the casts so that the finally block also runs if a cast or the range check
		// throws.
		final Object fence = acquireFence();
		try {
			// These casts throw ClassCastException only if a vector is not an IBlockVector; the
			// block type argument is unchecked at this point.
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			// Runs before any block is read, so when the check throws, no destination element has
			// been written.
			dst.checkIndex(0, srcLen);

			// A cheap plain read is tried first, and the volatile reads are used only when
			// validateBlock rejects that snapshot.
			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Re-reads block and position together until they validate as a pair; there is no
				// retry limit, so this spins for as long as validation fails.
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			// The destination gets the same plain-then-volatile snapshot as the source,
			// independently of it.
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// Elements are addressed as these in-block offsets plus i, so the long positions are
			// not used again after this.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			// The source size bounds the loop: destination elements at srcLen and beyond are left
			// untouched, and an empty source writes nothing.
			for (int i = 0; i < srcLen; i++) {
				dstBlock.addLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			// Only a fence that was actually obtained is released.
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
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Negative source values contribute 0: with 7 the destination gains 7, with -5 it
				// is unchanged.
				dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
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
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Positive source values contribute 0: with -5 the destination drops by 5, with 7
				// it is unchanged.
				dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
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
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Subtraction is done by adding the negated source value; source 4 on destination
				// 10 leaves 6.
				dstBlock.addLong(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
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
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Only positive source values are subtracted: 4 lowers the destination by 4, while
				// -3 adds 0.
				dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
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
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Negating the clamped negative part raises the destination by its magnitude: -3
				// adds 3, while 4 adds 0.
				dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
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
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Overwrites rather than accumulates; the int is sign-extended, so -1 is stored as
				// -1L.
				dstBlock.writeLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator binaryOperator) {
		// The int variant is rejected outright instead of being routed through the long path.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fast path: each side is snapshotted once with plain reads, and any validation failure passes
	 * the whole operation to slowApplyAsLong instead of retrying here.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator binaryOperator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Nothing has been written yet, so the slow path can start over from both vectors;
				// it acquires its own fence while this one is still held, and each is released by
				// its own finally.
				slowApplyAsLong(source,destination, binaryOperator);
				return;
			}

			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				// The source snapshot already read is discarded, and the slow path re-reads both
				// sides.
				slowApplyAsLong(source,destination, binaryOperator);
				return;
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Each element becomes binaryOperator(old destination value, source value),
				// computed in long.
				applyOperation(i, binaryOperator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator binaryOperator) {
		// Double operators are not supported for this int-to-long pairing.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator binaryOperator) {
		// Float operators are not supported for this int-to-long pairing either.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback for applyAsLong that keeps retrying with volatile reads until both snapshots
	 * validate, then runs the same per-element operation.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator binaryOperator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;

			final int srcLen = src.size();
			// The range check is repeated because this method can also be called directly, not
			// only from applyAsLong.
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock =  src.getBlock();
			long srcPostion = src.getPosition();
			if(!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while(!ABlockVector.validateBlock(srcBlock, srcPostion));
			}
			ArrayLongVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if(!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

			for (int i = 0; i < srcLen; i++) {
				// Same loop as the fast path, so both routes give identical results once they have
				// valid blocks.
				applyOperation(i, binaryOperator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the destination long and the source int at their base offsets plus i, applies the
	 * operator with the destination value as the left operand, and writes the result back in
	 * place; for (a, b) -> a * b, destination 5 and source 3 become 15.
	 */
	protected static void applyOperation(final int i,
										 final LongBinaryOperator binaryOperator,
										 final BufferIntegerVectorBlock source,
										 final int srcBlockIndex,
										 final ArrayLongVector destination,
										 final int dstBlockIndex) {
		destination.writeLong(dstBlockIndex + i,
				binaryOperator.applyAsLong(destination.readLong(dstBlockIndex + i), source.readInt(srcBlockIndex + i)));
	}
}
