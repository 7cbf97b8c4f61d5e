/*
 * Applies element-wise arithmetic from a block-backed float source vector into a block-backed
 * double destination vector, widening each float to double as it goes. Every working method
 * follows the same sequence: take a fence from the base class, cast both vectors to block vectors,
 * ask the destination to check the range against the source length, and fetch a block/position
 * pair for each side, retrying until ABlockVector.validateBlock accepts it. Each method then turns
 * both positions into in-block offsets and walks the source length, either adding into the
 * destination or overwriting it. applyAsDouble tries a non-retrying fast path and hands off to
 * slowApplyAsDouble when a block is not yet valid. The int, long and float operator variants
 * throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * The casts assume the source's blocks are BufferFloatVectorBlock and the destination's are
 * ArrayDoubleVector. Generic arguments are erased, so a vector with other block types only fails
 * with ClassCastException once getBlock's result is assigned.
 */
public class BufferFloatToArrayBlockDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is taken before any block or position is read and released in finally. A null
		// fence means nothing was acquired, so release is skipped.
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			// This runs before either block is fetched, so if it throws, nothing in the
			// destination has changed yet.
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			// The plain getters are tried first. The volatile getters are used only when
			// validateBlock rejects that pair.
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// Both block and position are re-read on every pass so that validation always sees
				// a pair read together. The loop has no sleep or timeout, so a block that never
				// validates keeps the calling thread spinning here.
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			// Positions are long values, but reads and writes use an int offset inside the block,
			// which getBlockPosition derives.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			// An empty source skips the loop. For example, with srcBlockAddr 4, dstBlockAddr 10
			// and srcLen 3, source slots 4, 5 and 6 feed destination slots 10, 11 and 12.
			for (int i = 0; i < srcLen; ++i) {
				// The float widens to double exactly, and addDouble accumulates onto the existing
				// destination value rather than replacing it.
				dstBlock.addDouble(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Math.max with 0.0f drops negative entries: -2.5f contributes 0.0 and 3.0f
				// contributes 3.0. A NaN source value still passes through, because Math.max
				// returns NaN.
				dstBlock.addDouble(dstBlockAddr + i,
						Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Math.min with 0.0f keeps only negative entries: -2.5f contributes -2.5 and 3.0f
				// contributes 0.0.
				dstBlock.addDouble(dstBlockAddr + i,
						Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Negation happens on the float before widening, which is exact, so 1.5f subtracts
				// exactly 1.5 from the slot.
				dstBlock.addDouble(dstBlockAddr + i, -srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Only positive entries are subtracted: 3.0f adds -3.0, while -2.5f clamps to 0.0
				// and adds -0.0, leaving the slot's value unchanged.
				dstBlock.addDouble(dstBlockAddr + i,
						-Math.max(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Negating the clamped minimum subtracts negative entries, so -2.5f adds +2.5. A
				// positive entry adds -0.0 and has no effect.
				dstBlock.addDouble(dstBlockAddr + i,
						-Math.min(0.0f, srcBlock.readFloat(srcBlockAddr + i)));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Unlike the other arithmetic methods, writeDouble overwrites, so earlier
				// destination contents in the range are lost.
				dstBlock.writeDouble(dstBlockAddr + i, srcBlock.readFloat(srcBlockAddr + i));
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}

	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Returns false for every pair of arguments without reading either vector.
		return false;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		// Only the double operator form is supported for this float-to-double pairing.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		// Unlike the other methods, this one makes a single attempt per block and hands any
		// retrying to slowApplyAsDouble.
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// If the blocks are not ready, fall back onto the slow version of the method.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				// slowApplyAsDouble acquires its own fence while this one is still held. The
				// return below still runs the finally, so this fence is released after the slow
				// call has released its own.
				this.slowApplyAsDouble(source, destination, operator);
				return;
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// The destination check also happens before any write, so the slow path starts from an
			// untouched destination.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				this.slowApplyAsDouble(source, destination, operator);
				return;
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				// Each element is handled by the static helper that the slow path also uses, so
				// both paths produce the same per-element result.
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		// Same as the int and long variants: a float operator is not accepted here.
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Same computation as applyAsDouble, but it waits for both blocks by spinning on the volatile
	 * getters instead of giving up.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			final IBlockVector<BufferFloatVectorBlock> src = (IBlockVector<BufferFloatVectorBlock>) source;
			final IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			BufferFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(), srcPostion = src.getPositionVolatile())) {
					// Not ready
				}
			}
			ArrayDoubleVector dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
					// Not ready
				}
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
			final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
			for (int i = 0; i < srcLen; ++i) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
			}
		} finally {
			if (fence != null) {
				this.releaseFence(fence);
			}
		}
	}

	/**
	 * The operator receives the destination's current double as its left argument and the widened
	 * source float as its right, and its result overwrites that destination slot. For example,
	 * with destination 2.0, source 0.5f and (a, b) -> a * b, the slot becomes 1.0.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, BufferFloatVectorBlock srcBlock,
			int srcBlockAddr, ArrayDoubleVector dstBlock, int dstBlockAddr) {
		dstBlock.writeDouble(dstBlockAddr + i, operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i),
				srcBlock.readFloat(srcBlockAddr + i)));
	}

}
