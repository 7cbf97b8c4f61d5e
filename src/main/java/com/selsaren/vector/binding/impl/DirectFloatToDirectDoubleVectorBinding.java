/*
 * Adds, subtracts, copies or combines float elements from a source vector's off-heap block into
 * the double elements of a destination vector's block, widening each float to double on the way.
 * Every operation follows the same steps. It takes a fence from the base binding and casts both
 * vectors to block vectors. It checks the destination against the source size, then resolves each
 * vector's block and position, re-reading until validateBlock accepts the pair. Finally it turns
 * them into raw addresses and walks both, four elements per pass and then one at a time. Of the
 * apply methods only applyAsDouble does work; the int, long and float ones throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} between a {@link DirectFloatVectorBlock} source {@link IVector} and a
 * {@link DirectDoubleVectorBlock} destination {@link IVector}.
 *
 */
public class DirectFloatToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each source float, widened to double, into the destination element of the same index
	 * for indices 0 to source size minus one; destination elements past that range are not
	 * touched. Example: destination 1.5 with source 2.25F leaves 3.75.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// The fence is taken before any block is read and returned in the finally below, so it is
		// also released when a cast or the index check throws.
		final Object fence = acquireFence();
		try {

			// At runtime these casts check only the IBlockVector interface, because the block type
			// arguments are erased.
			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			// The source size alone sets how many elements are processed; the destination range
			// check runs before any raw memory is read or written.
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			// The plain getters are tried first. Only when validateBlock rejects that block and
			// position pair does the loop re-read both through the volatile getters. The loop has
			// no limit and exits only once a pair validates together, so a mismatched pair is
			// never used for addressing.
			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			// The destination is resolved the same way, independently of the source.
			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			// The shift arguments 2 and 3 match the 4-byte float and 8-byte double strides used
			// below: element k lives at srcPos + 4k and at dstPos + 8k.
			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			// Both bounds are source addresses: maxPos ends the walk over srcLen floats, and
			// maxUnroll ends the part walked four elements (16 source bytes) at a time. The
			// destination address only moves in step and is never compared.
			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			// Each pass handles elements k to k+3. Source offsets 0, 4, 8 and 12 pair with
			// destination offsets 0, 8, 16 and 24, after which the source moves 16 bytes and the
			// destination 32.
			while (srcPos < maxUnroll) {
				// The float is widened to double before the addition, so the sum is computed in
				// double precision.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + UNSAFE.getFloat(srcPos));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L)
						+ UNSAFE.getFloat(srcPos + 4L));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L)
						+ UNSAFE.getFloat(srcPos + 8L));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L)
						+ UNSAFE.getFloat(srcPos + 12L));

				srcPos += 16L;
				dstPos += 32L;
			}

			// Tail loop: one element per pass until the source address reaches maxPos, covering
			// what the group-of-four loop left over.
			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + UNSAFE.getFloat(srcPos));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			// acquireFence can yield null, in which case there is nothing to release.
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the positive part of each source value, since Math.max(0.0F, s) turns negatives
	 * into 0. Destination 1.0 with source -2.5F stays 1.0; with 3.0F it becomes 4.0. A NaN source
	 * still adds NaN, because Math.max returns NaN when either argument is NaN.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				// The clamp is done in float, before widening to double for the addition.
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, UNSAFE.getFloat(srcPos)));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L)
						+ Math.max(0.0F, UNSAFE.getFloat(srcPos + 4L)));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L)
						+ Math.max(0.0F, UNSAFE.getFloat(srcPos + 8L)));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L)
						+ Math.max(0.0F, UNSAFE.getFloat(srcPos + 12L)));

				srcPos += 16L;
				dstPos += 32L;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.max(0.0F, UNSAFE.getFloat(srcPos)));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Mirror of plusPositiveValues using Math.min, so only negative source values reach the
	 * destination. Destination 1.0 with source -0.5F becomes 0.5; with 2.0F it stays 1.0.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, UNSAFE.getFloat(srcPos)));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L)
						+ Math.min(0.0F, UNSAFE.getFloat(srcPos + 4L)));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L)
						+ Math.min(0.0F, UNSAFE.getFloat(srcPos + 8L)));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L)
						+ Math.min(0.0F, UNSAFE.getFloat(srcPos + 12L)));

				srcPos += 16L;
				dstPos += 32L;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) + Math.min(0.0F, UNSAFE.getFloat(srcPos)));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each widened source float from the destination element of the same index, with the
	 * source as the right-hand operand: destination 5.0 with source 2.0F gives 3.0.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - UNSAFE.getFloat(srcPos));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L)
						- UNSAFE.getFloat(srcPos + 4L));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L)
						- UNSAFE.getFloat(srcPos + 8L));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L)
						- UNSAFE.getFloat(srcPos + 12L));

				srcPos += 16L;
				dstPos += 32L;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - UNSAFE.getFloat(srcPos));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive source values: destination 5.0 with source 2.0F gives 3.0, and with
	 * -2.0F it stays 5.0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, UNSAFE.getFloat(srcPos)));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L)
						- Math.max(0.0F, UNSAFE.getFloat(srcPos + 4L)));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L)
						- Math.max(0.0F, UNSAFE.getFloat(srcPos + 8L)));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L)
						- Math.max(0.0F, UNSAFE.getFloat(srcPos + 12L)));

				srcPos += 16L;
				dstPos += 32L;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.max(0.0F, UNSAFE.getFloat(srcPos)));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting Math.min(0.0F, s) adds the magnitude of each negative source value. Destination
	 * 1.0 with source -2.0F becomes 3.0, while positive sources leave it unchanged.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, UNSAFE.getFloat(srcPos)));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getDouble(dstPos + 8L)
						- Math.min(0.0F, UNSAFE.getFloat(srcPos + 4L)));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getDouble(dstPos + 16L)
						- Math.min(0.0F, UNSAFE.getFloat(srcPos + 8L)));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getDouble(dstPos + 24L)
						- Math.min(0.0F, UNSAFE.getFloat(srcPos + 12L)));

				srcPos += 16L;
				dstPos += 32L;
			}

			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getDouble(dstPos) - Math.min(0.0F, UNSAFE.getFloat(srcPos)));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the widened source values, without
	 * reading the old destination values. Widening is exact, so 0.1F is stored as the double equal
	 * to that float, 0.100000001490116..., not as the double nearest 0.1.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final Object fence = acquireFence();
		try {

			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				UNSAFE.putDouble(dstPos, UNSAFE.getFloat(srcPos));
				UNSAFE.putDouble(dstPos + 8L, UNSAFE.getFloat(srcPos + 4L));
				UNSAFE.putDouble(dstPos + 16L, UNSAFE.getFloat(srcPos + 8L));
				UNSAFE.putDouble(dstPos + 24L, UNSAFE.getFloat(srcPos + 12L));

				srcPos += 16L;
				dstPos += 32L;
			}

			// Same tail as in the arithmetic methods: a single widened store per element.
			while (srcPos < maxPos) {
				UNSAFE.putDouble(dstPos, UNSAFE.getFloat(srcPos));

				srcPos += 4L;
				dstPos += 8L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	/**
	 * The int, long and float apply variants all throw; for this source and destination pair only
	 * applyAsDouble runs.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Calls operator once per element in ascending index order. The current destination double is
	 * the left operand and the widened source float the right; the result is stored back. Unlike
	 * the arithmetic methods, it does not spin when a plain read fails validation but hands the
	 * whole call to slowApplyAsDouble.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// On a failed check the slow path runs with its own fence. Returning from inside try
			// still runs this finally, so this call's fence is released after the slow path has
			// released its own.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			// The destination is checked only after the source pair passed; either failure sends
			// the whole operation to the slow path, and no element has been touched yet.
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				slowApplyAsDouble(source, destination, operator);
				return;
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				applyOperation(operator, srcPos, dstPos);
				applyOperation(operator, srcPos + 4L, dstPos + 8L);
				applyOperation(operator, srcPos + 8L, dstPos + 16L);
				applyOperation(operator, srcPos + 12L, dstPos + 24L);

				srcPos += 16L;
				dstPos += 32L;
			}

			// When the two bounds coincide, the unrolled loop has already stopped at maxPos and
			// doRemains would find no element left, so the call is skipped.
			if (maxPos != maxUnroll) {
				doRemains(operator, srcPos, dstPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same walk as applyAsDouble, but it takes its own fence and re-reads block and position from
	 * the start. It spins on the volatile getters until each pair validates. Being protected, it
	 * can be replaced in a subclass; applyAsDouble reaches it only after a plain read fails
	 * validation.
	 */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<DirectFloatVectorBlock> src = (IBlockVector<DirectFloatVectorBlock>) source;
			final IBlockVector<DirectDoubleVectorBlock> dst = (IBlockVector<DirectDoubleVectorBlock>) destination;
			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			DirectFloatVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				do {
					srcBlock = src.getBlockVolatile();
					srcPostion = src.getPositionVolatile();
				} while (!ABlockVector.validateBlock(srcBlock, srcPostion));
			}

			DirectDoubleVectorBlock dstBlock = dst.getBlock();
			long dstPostion = dst.getPosition();
			if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
				do {
					dstBlock = dst.getBlockVolatile();
					dstPostion = dst.getPositionVolatile();
				} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
			}

			long srcPos = getPos(srcBlock, srcPostion, 2);
			long dstPos = getPos(dstBlock, dstPostion, 3);

			final long maxPos = getMaxPos(srcPos, srcLen, 2);
			final long maxUnroll = getMaxUnroll(srcPos, srcLen, 2, 16);

			while (srcPos < maxUnroll) {
				applyOperation(operator, srcPos, dstPos);
				applyOperation(operator, srcPos + 4L, dstPos + 8L);
				applyOperation(operator, srcPos + 8L, dstPos + 16L);
				applyOperation(operator, srcPos + 12L, dstPos + 24L);

				srcPos += 16L;
				dstPos += 32L;
			}

			if (maxPos != maxUnroll) {
				doRemains(operator, srcPos, dstPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the destination double at dstPos and the float at srcPos and passes them to operator
	 * in that order, then writes the result to dstPos. If operator throws, elements already
	 * processed keep their new values and the rest keep their old ones.
	 */
	protected static void applyOperation(final DoubleBinaryOperator operator, final long srcPos, final long dstPos) {
		UNSAFE.putDouble(dstPos, operator.applyAsDouble(UNSAFE.getDouble(dstPos), UNSAFE.getFloat(srcPos)));
	}

	/**
	 * Applies operator to one element per pass, the source stepping 4 bytes and the destination 8,
	 * until srcPos reaches maxPos. srcPos and dstPos are local copies, so the caller's variables
	 * are not moved.
	 */
	protected static void doRemains(final DoubleBinaryOperator operator, long srcPos, long dstPos, final long maxPos) {
		while (srcPos < maxPos) {
			applyOperation(operator, srcPos, dstPos);

			srcPos = srcPos + 4L;
			dstPos = dstPos + 8L;
		}
	}
}
