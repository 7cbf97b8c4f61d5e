/*
 * Adds, subtracts, copies or combines an int source held in a block of an ArrayIntegerVector into
 * a long destination held in a block of an ArrayLongVector, one element at a time, widening each
 * int to long. Each arithmetic and copy method takes the same path: cast both vectors, check the
 * destination range against the source size, get a block and position pair for each side that
 * validateBlock accepts, turn each position into an in-block offset, then loop i from 0 to the
 * source size. The add and subtract variants accumulate through addLong, copyFrom overwrites
 * through writeLong, and applyAsLong hands old and new values to applyOperation. The class
 * declares no fields.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of {@link AVectorBinding} and specialized methods for the following case: Destination vector:
 * {@link com.selsaren.vector.IBlockVector IBlockVector} of {@link com.selsaren.vector.array.impl.ArrayLongVector ArrayLongVector},
 * Source vector: {@link com.selsaren.vector.IBlockVector IBlockVector} of
 * {@link com.selsaren.vector.array.impl.ArrayIntegerVector ArrayIntegerVector}. <br>
 * <br>
 * <br>
 * This class works directly on the underlying blocks of both vectors. In the {@link #copyFrom(IVector, IVector)}
 * method, values copied to the destination will be converted to the {@code long} format.
 * <p>
 * If a block is not consistent with its position when the operation starts, the block and position are read again
 * until they match. {@link #applyAsLong(IVector, IVector, LongBinaryOperator)} instead falls back on
 * {@link #slowApplyAsLong(IVector, IVector, LongBinaryOperator)} in that case.
 *
 */
@SuppressWarnings({ "unused", "rawtypes" })
public class ArrayBlockIntegerToArrayBlockLongVectorBinding extends AVectorBinding {

	// Adds every source element to the destination element at the same index, so a source of size
	// n touches destination offsets dstBlockAddr to dstBlockAddr+n-1.
	@SuppressWarnings("unchecked")
	@Override
	public void plus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		// The source size alone bounds the loop, and this check on the destination runs before any
		// element is read or written.
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		// The first read uses the plain getters. Only when validateBlock rejects that pair does
		// the loop switch to the volatile getters, rereading block and position together on each
		// pass. The loop ends only when a matching pair is found.
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		// The destination is validated on its own after the source, with the same retry, so each
		// side ends up with its own consistent block and position.
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		// Both offsets come from positions that passed validation, so each one indexes the block
		// it was read with.
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// The int read is widened to long before it reaches addLong.
			dstBlock.addLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	// Negative source values count as zero. For example, source values 5 and -3 add 5 and 0 to the
	// destination.
	@SuppressWarnings("unchecked")
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addLong(dstBlockAddr + i, Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	// Only negative source values are added. Source values 5 and -3 add 0 and -3.
	@SuppressWarnings("unchecked")
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addLong(dstBlockAddr + i, Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	// Each source value is negated and then added, so a source value of 4 lowers the destination
	// by 4.
	@SuppressWarnings("unchecked")
	@Override
	public void minus(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addLong(dstBlockAddr + i, -srcBlock.readInt(srcBlockAddr + i));
		}
	}

	// min(0, x) keeps only negative values and max(0, x) only positive ones. Here the positive
	// part is negated and added: source values 5 and -3 change the destination by -5 and 0.
	@SuppressWarnings("unchecked")
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addLong(dstBlockAddr + i, -Math.max(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	// The negative part is negated and added, so a source value of -3 raises the destination by 3
	// and a source value of 5 leaves it unchanged.
	@SuppressWarnings("unchecked")
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			dstBlock.addLong(dstBlockAddr + i, -Math.min(0, srcBlock.readInt(srcBlockAddr + i)));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void copyFrom(IVector source, IVector destination) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			// Overwrites the destination rather than accumulating, storing the int as a long, so
			// -7 becomes -7L.
			dstBlock.writeLong(dstBlockAddr + i, srcBlock.readInt(srcBlockAddr + i));
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	// Int, double and float operators are not handled for this pairing; only applyAsLong does the
	// work.
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	// Fast path with no retry loop: if either block fails its first validation, the whole
	// operation is handed to slowApplyAsLong.
	@SuppressWarnings("unchecked")
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			// slowApplyAsLong starts over from the original vectors, rechecking the size and range
			// and rereading both sides, so no partial work has been done at this point.
			this.slowApplyAsLong(source, destination, operator);
			return;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// The source pair read above is discarded here; the slow path reads the source again
			// as well.
			this.slowApplyAsLong(source, destination, operator);
			return;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			ArrayBlockIntegerToArrayBlockLongVectorBinding.applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock,
					dstBlockAddr);
		}

	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	// Same steps as applyAsLong, but with the retry loops of the arithmetic methods, so it returns
	// only after both sides validate.
	@SuppressWarnings("unchecked")
	protected void slowApplyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		IBlockVector<ArrayIntegerVector> src = (IBlockVector<ArrayIntegerVector>) source;
		IBlockVector<ArrayLongVector> dst = (IBlockVector<ArrayLongVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayIntegerVector srcBlock = src.getBlock();
		long srcPostion = src.getPosition();
		if (!ABlockVector.validateBlock(srcBlock, srcPostion)) {
			while (!ABlockVector.validateBlock(srcBlock = src.getBlockVolatile(),
					srcPostion = src.getPositionVolatile()))
				;
		}
		ArrayLongVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(),
					dstPostion = dst.getPositionVolatile()))
				;
		}
		int srcBlockAddr = ABlockVector.getBlockPosition(srcPostion);
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; i++) {
			ArrayBlockIntegerToArrayBlockLongVectorBinding.applyOperation(i, operator, srcBlock, srcBlockAddr, dstBlock,
					dstBlockAddr);
		}
	}

	// The operator receives the current destination value first and the widened source value
	// second, and its result replaces the destination. With a subtraction operator, a destination
	// of 10 and a source of 3 store 7.
	protected static void applyOperation(int i, LongBinaryOperator operator, ArrayIntegerVector srcBlock,
			int srcBlockAddr, ArrayLongVector dstBlock, int dstBlockAddr) {
		dstBlock.writeLong(dstBlockAddr + i,
				operator.applyAsLong(dstBlock.readLong(dstBlockAddr + i), srcBlock.readInt(srcBlockAddr + i)));
	}

}
