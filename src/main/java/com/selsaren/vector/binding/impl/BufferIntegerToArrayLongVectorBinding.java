/*
 * Applies element-wise addition, subtraction, copying and a caller-supplied long operator from a
 * block-backed int source into the long[] of an ArrayLongVector, writing results in place. Each
 * source int is widened to long before it is combined, so the arithmetic happens in long range
 * rather than wrapping at int limits. The implemented operations share one order: acquire a
 * possibly null fence, cast, check the destination against the source size, get a block and
 * position that ABlockVector.validateBlock accepts, convert the position to a block offset, loop
 * over the elements, and release the fence in finally. applyAsLong uses the first snapshot if
 * valid and otherwise defers to slowApplyAsLong, which spins for a valid one; the int, double and
 * float operator variants throw.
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
 * BufferIntegerToArrayLongVectorBinding implementation
 */
public class BufferIntegerToArrayLongVectorBinding extends AVectorBinding {

	/**
	 * readInt returns an int that the + widens to long, so dst 2147483647 plus source 1 stores
	 * 2147483648 instead of wrapping.
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();
			// Runs before any write because the loop fills dstArray[0] to dstArray[srcLen - 1]; an
			// empty source leaves the destination untouched.
			dst.checkIndex(0, srcLen);

			BufferIntegerVectorBlock srcBlock = src.getBlock();
			long srcPostion = src.getPosition();
			// When the first snapshot is rejected, both block and position are re-read together
			// through the volatile getters until validateBlock accepts the pair; the loop has no
			// exit other than success.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
				while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
						srcPostion = src.getPositionVolatile())) {

				}
			}
			// Converts the long position into the int offset of this vector's first element inside
			// srcBlock.
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final long[] dstArray = dst.getUnderlying();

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
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Math.max runs in int and the result is then widened: source [-4, 5] on
				// destination [10, 10] gives [10, 15].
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
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Only negative source values are added: source [-4, 5] on destination [10, 10]
				// gives [6, 10].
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
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Subtraction is in long, so dst -2147483648 minus source 1 stores -2147483649
				// exactly.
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
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Only positive source values are subtracted: source [-4, 5] on destination [10,
				// 10] gives [10, 5].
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
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Negative source values are added back as magnitudes: source [-4, 5] on [10, 10]
				// gives [14, 10]; a source of -2147483648 adds 2147483648 exactly because only
				// Math.min runs in int and the subtraction is in long.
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
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				// Each int is sign-extended into its long slot, so -1 is stored as -1L; slots from
				// index srcLen onward keep their previous values.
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
		return false;
	}

	/**
	 * Throws on every call, whatever the arguments.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * The operator receives the current long destination value and the widened source value: (a,
	 * b) -> a + b * 2 with dst 1 and source 3 stores 7.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final Object fence = acquireFence();

		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayLongVector dst = (ArrayLongVector) destination;

			final int srcLen = src.size();
			dst.checkIndex(0, srcLen);

			final BufferIntegerVectorBlock srcBlock = src.getBlock();
			final long srcPostion = src.getPosition();
			// srcBlock and srcPostion are final here because this path never retries; a rejected
			// snapshot hands off to slowApplyAsLong, which takes a nested fence and re-reads
			// everything, and the return still runs this method's finally.
			if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {

				// we will double check things inside loop
				slowApplyAsLong(source, destination, operator);
				return;
			}
			final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);

			final long[] dstArray = dst.getUnderlying();

			for (int i = 0; i < srcLen; i++) {
				applyOperation(i, operator, srcBlock, srcBlockAddr, dstArray);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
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
	 * Repeats the size check and snapshot, then busy-waits on the volatile getters until
	 * validateBlock accepts a block and position before applying the operator to every element.
	 */
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		final Object fence = acquireFence();
		try {
			final IBlockVector<BufferIntegerVectorBlock> src = (IBlockVector<BufferIntegerVectorBlock>) source;
			final ArrayLongVector dst = (ArrayLongVector) destination;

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

			final long[] dstArray = dst.getUnderlying();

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
	 * Per-element step shared by both long apply paths: the readInt result at srcBlockAddr + i is
	 * widened to long as the operator's second argument, and the result overwrites dstArray[i].
	 */
	protected static void applyOperation(final int i,
			final LongBinaryOperator operator,
			final BufferIntegerVectorBlock srcBlock,
			final int srcBlockAddr,
			final long[] dstArray) {
		dstArray[i] = operator.applyAsLong(dstArray[i], srcBlock.readInt(srcBlockAddr + i));
	}

}
