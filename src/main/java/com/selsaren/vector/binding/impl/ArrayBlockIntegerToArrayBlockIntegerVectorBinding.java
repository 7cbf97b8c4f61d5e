/*
 * Applies element-wise arithmetic, copying, equality checks and int operators between two block
 * vectors whose blocks are ArrayIntegerVector instances. Every method except the unsupported
 * operators casts both arguments and runs the destination's index check over the source length. It
 * then gets a block and position for each side, waits until ABlockVector.validateBlock accepts
 * each pair, and converts each position to an offset inside its block. It then walks srcLen
 * elements at matching offsets. Only the destination is written, except in equals, which writes
 * nothing. applyAsInt tries the non-volatile getters first and hands the work to slowApplyAsInt if
 * either pair fails validation.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding of IBlockVector per IntegerVector to IBlockVector per IntegerVector
 */
public class ArrayBlockIntegerToArrayBlockIntegerVectorBinding extends AVectorBinding {

	/**
	 * Adds each source element to the destination element at the same offset. For example, source
	 * [1, -2, 3] and destination [10, 10, 10] leave the destination as [11, 8, 13].
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		// The destination range check runs before any block is read, so it covers indices 0 to
		// srcLen of the destination.
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		// The block and position are read as a pair and validated together, because one is only
		// usable with the other.
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// If the plain read fails, both are re-read through the volatile getters inside the
			// loop condition, so the loop body stays empty. The variables then hold the last pair
			// that passed. There is no timeout: the thread spins until a valid pair appears.
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The destination gets the same wait, kept apart from the source so that each side is
		// validated against its own position.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		// getBlockPosition turns the long position into an int base offset inside the block;
		// element i of the vector lives at base + i.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// addInt accumulates into the existing destination value instead of overwriting it.
			dstBlock.addInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Adds only the positive part of each source element, since Math.max(0, x) turns negatives
	 * into zero. Source [5, -3] adds 5 and 0.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Adds only the negative part of each source element, since Math.min(0, x) turns positives
	 * into zero. Source [5, -3] adds 0 and -3.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
		}

	}

	/**
	 * Subtracts each source element from the destination by adding its negation.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Negating an int wraps, so a source value of Integer.MIN_VALUE is added unchanged.
			dstBlock.addInt(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
		}

	}

	/**
	 * Subtracts only the positive part of each source element. Source [5, -3] changes the
	 * destination by -5 and 0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Subtracts only the negative part of each source element, so the destination grows by the
	 * magnitude of negative values. Source [5, -3] changes the destination by 0 and +3.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addInt(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	/**
	 * Overwrites the first srcLen destination elements with the source values. Destination
	 * elements past srcLen keep their old values.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// writeInt replaces the value, unlike the addInt calls in the arithmetic methods.
			dstBlock.writeInt(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	/**
	 * Compares sizes first and returns false without reading any blocks when they differ. Two
	 * empty vectors are equal, because the loop never runs.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		if (source.size() != destination.size()) {
			return false;
		}
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// Returns false at the first differing offset, so later elements are not read.
		for (int i = 0; i < srcLen; i++) {
			if (srcBlock.readInt(srcBlockAddr + i) != dstBlock.readInt(dstBlockAddr + i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Applies the operator using the non-volatile getters only. If either pair fails validation,
	 * it delegates before writing anything, so the slow path can safely redo the whole operation
	 * from the start.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// block is not valid yet, do it slower
			slowApplyAsInt(source, destination, operator);
			return;
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The source pair read above is thrown away here; slowApplyAsInt reads both sides again.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// block is not valid yet, do it slower
			slowApplyAsInt(source, destination, operator);
			return;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}

	}

	/**
	 * The long, double and float variants throw on every call, whatever their arguments.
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
	 * Fallback of {@link #applyAsInt(IVector, IVector, IntBinaryOperator)} used
	 * when a block is not valid at first read: it waits for valid blocks, so the
	 * application is calculated slower
	 */
	protected void slowApplyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayIntegerVector> dst = (IBlockVector<ArrayIntegerVector>) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		// get block
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// Source and destination each wait for a valid pair in turn, the same way the arithmetic
		// methods do, before any operator call.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock((srcBlock = src.getBlockVolatile()),
					(srcPostion = src.getPositionVolatile()))) {
			}
		}
		ArrayIntegerVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock((dstBlock = dst.getBlockVolatile()),
					(dstPostion = dst.getPositionVolatile()))) {
			}
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		// The operator gets the destination value first and the source value second. With (a, b)
		// -> a - b, destination 10 and source 3 give 7.
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock, dstBlockAddr);
		}
	}

	/** applies the operator dstBlock(dstBlockAddr + i) = operator(dstBlock(dstBlockAddr + i),
	 * srcBlock(srcBlockAddr + i)) */
	protected static void applyOperation(int i, IntBinaryOperator operator, ArrayIntegerVector srcBlock, int srcBlockAddr,
			ArrayIntegerVector dstBlock, int dstBlockAddr) {
		// The destination value is read before the same offset is written, so each element is
		// updated from its own previous value. The offset i is relative to both bases.
		dstBlock.writeInt(dstBlockAddr + i,
				operator.applyAsInt(dstBlock.readInt(dstBlockAddr + i), srcBlock.readInt(srcBlockAddr + i)));
	}
}
