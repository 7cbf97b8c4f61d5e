/*
 * Performs element-wise arithmetic, copying, comparison and custom long operations from one block
 * vector onto another when both are backed by ArrayLongVector blocks. Each working method follows
 * the same path. It casts both arguments and has the destination check that source.size() elements
 * starting at 0 fit. It takes a block-and-position snapshot of each vector that
 * ABlockVector.validateBlock accepts, turns each position into an offset inside its block with
 * ABlockVector.getBlockPosition, and walks srcLen elements from those offsets. The add and
 * subtract variants accumulate through addLong, copyFrom and applyOperation overwrite through
 * writeLong, and equals only reads.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Only the long element type is handled: applyAsInt, applyAsDouble and applyAsFloat throw
 * UnsupportedOperationException for every input, and the class declares no fields, so each call
 * works only on the vectors it is given.
 */
public class ArrayBlockLongToArrayBlockLongVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same index and leaves destination
	 * elements beyond srcLen untouched; for example source [1, 2] onto destination [10, 20, 30]
	 * gives [11, 22, 30].
	 */
	@Override
	public void plus(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		// Validates the destination against the source length up front, before any element is read
		// or written.
		destination.checkIndex(0, srcLen);

		// The first read uses the plain getters, and the volatile getters are used only when
		// validateBlock rejects that pair; block and position are re-read together on every retry,
		// so the accepted pair always comes from the same attempt.
		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		// Positions are long values while block offsets are int; getBlockPosition reduces each
		// position to the offset where the vector's elements start inside its block, so element i
		// lives at that offset plus i.
		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// An empty source (srcLen 0) skips the loop, so nothing is written after the checks.
		for (int i = 0; i < srcLen; ++i) {
			dstBlock.addLong(dstBlockAddr + i, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void plusPositiveValues(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Negative source values are clamped to 0 before adding: source -5 adds 0 and source 7
			// adds 7, so destination 10 stays 10 or becomes 17.
			dstBlock.addLong(dstBlockAddr + i, Math.max(0l, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	@Override
	public void plusNegativeValues(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Positive source values are clamped to 0: source 7 adds 0 and source -5 adds -5, so
			// destination 10 stays 10 or becomes 5.
			dstBlock.addLong(dstBlockAddr + i, Math.min(0l, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	@Override
	public void minus(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Subtraction is done by adding the negated source value, so destination 10 with
			// source 3 becomes 7.
			dstBlock.addLong(dstBlockAddr + i, -srcBlock.readLong(srcBlockAddr + i));
		}
	}

	@Override
	public void minusPositiveValues(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Only positive source values are subtracted: source 7 adds -7, while source -5 is
			// clamped to 0 and leaves the destination unchanged.
			dstBlock.addLong(dstBlockAddr + i, -Math.max(0l, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	@Override
	public void minusNegativeValues(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Only negative source values are subtracted: source -5 is negated to 5 and added, so
			// destination 10 becomes 15, while source 7 is clamped to 0 and changes nothing.
			dstBlock.addLong(dstBlockAddr + i, -Math.min(0l, srcBlock.readLong(srcBlockAddr + i)));
		}
	}

	/**
	 * Overwrites destination elements 0 to srcLen - 1 with the source values; any later
	 * destination elements keep their old contents.
	 */
	@Override
	public void copyFrom(IVector src, IVector dst) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// writeLong replaces the value instead of accumulating it, so the previous destination
			// content has no effect on the result.
			dstBlock.writeLong(dstBlockAddr + i, srcBlock.readLong(srcBlockAddr + i));
		}
	}

	/**
	 * Returns true only when both vectors have the same size and every element matches; two empty
	 * vectors compare equal because the loop never runs.
	 */
	@Override
	public boolean equals(IVector src, IVector dst) {
		// The size comparison goes through the IVector interface and runs before the casts, so
		// vectors of different sizes return false whatever their concrete type.
		if (src.size() != dst.size()) {
			return false;
		}
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			// Returns at the first differing index, so later elements are not read; for [1, 2, 3]
			// against [1, 9, 3] the loop stops at index 1.
			if (srcBlock.readLong(srcBlockAddr + i) != dstBlock.readLong(dstBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector src, IVector dst, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Applies operator(destinationValue, sourceValue) at each index and stores the result in the
	 * destination, trying a single non-volatile snapshot first.
	 */
	@Override
	public void applyAsLong(IVector src, IVector dst, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		// No element has been written when this check fails, so handing the whole call to
		// slowApplyAsLong repeats the size check and snapshots from scratch without applying the
		// operator twice to any element.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// block is being updated: fall back to the retrying path
			slowApplyAsLong(src, dst, operator);
			return;
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		// The same fallback applies to the destination; the source snapshot taken above is
		// discarded and read again by slowApplyAsLong.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsLong(src, dst, operator);
			return;
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsDouble(IVector src, IVector dst, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector src, IVector dst, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * Runs the same steps as applyAsLong but keeps going on a rejected snapshot: it spins on the
	 * volatile getters until validateBlock accepts each block and position pair, then applies the
	 * operator to every element.
	 */
	protected void slowApplyAsLong(IVector src, IVector dst, LongBinaryOperator operator) {
		final IBlockVector<ArrayLongVector> source = (IBlockVector<ArrayLongVector>) src;
		final IBlockVector<ArrayLongVector> destination = (IBlockVector<ArrayLongVector>) dst;

		final int srcLen = source.size();
		destination.checkIndex(0, srcLen);

		ArrayLongVector srcBlock = source.getBlock();
		long srcPostion = source.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(srcBlock = source.getBlockVolatile(),
					srcPostion = source.getPositionVolatile())) {
			}
		}

		ArrayLongVector dstBlock = destination.getBlock();
		long dstPostion = destination.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// retry until the block update is complete, otherwise the result is mixed
			while (!ABlockVector.validateBlock(dstBlock = destination.getBlockVolatile(),
					dstPostion = destination.getPositionVolatile())) {
			}
		}

		final int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Applies the operator to one element pair: the current destination value is the first
	 * argument and the source value the second, and the result replaces the destination value.
	 */
	protected static void applyOperation(
			int i,
			LongBinaryOperator operator,
			ArrayLongVector srcBlock,
			int srcBlockAddr,
			ArrayLongVector dstBlock,
			int dstBlockAddr) {
		// Argument order matters for non-commutative operators: with (a, b) -> a - b, destination
		// 10 and source 3 give 7, while swapped arguments would give -7.
		dstBlock.writeLong(
				dstBlockAddr + i,
				operator.applyAsLong(
						dstBlock.readLong(dstBlockAddr + i), srcBlock.readLong(srcBlockAddr + i)));
	}
}
