/*
 * Combines a double-array source vector into a destination block vector backed by
 * BufferDoubleVectorBlock, element by element. It supports addition, subtraction, sign-filtered
 * variants, copying, equality and a caller-supplied double operator. Each operation casts its
 * arguments, checks the destination range for the source length, then reads the destination's
 * block and position, retrying with volatile reads until ABlockVector.validateBlock accepts the
 * pair. The position is turned into an int offset inside the block, and source element i maps to
 * that offset plus i. The int, long and float operator variants throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.buffer.impl.BufferDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class binding a vector based on a {@code double[]} to a {@link IBlockVector}
 * of underlying type {@link BufferDoubleVectorBlock}.
 */
public class ArrayDoubleToBufferDoubleVectorBinding extends AVectorBinding {
	/**
	 * Adds each source element into the destination through addDouble, so existing destination
	 * values are accumulated, not replaced; with source [1.5, 2.0] and destination [1.0, 1.0] the
	 * destination becomes [2.5, 3.0].
	 */
	@Override
	public void plus(IVector source, IVector destination) {
		// A source that is not an ArrayDoubleVector, or a destination that is not an IBlockVector,
		// throws ClassCastException here; the cast does not check the block type parameter.
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		// The range from index 0 covering srcLen elements is handed to checkIndex before the block
		// is read or written.
		dst.checkIndex(0, srcLen);
		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// The first read uses the plain getters. Only when validateBlock rejects that
		// block/position pair does the loop switch to volatile reads, repeating until a pair
		// passes, so it keeps spinning for as long as validation fails.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final double[] srcArray = src.getUnderlying();
		// This is the vector's offset inside the block; source index i lands at dstBlockAddr + i.
		// For example, offset 16 and length 3 touch slots 16, 17 and 18.
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

	/**
	 * Adds only the positive part of each source value: max(0, x) turns -2.0 into 0.0 and keeps
	 * 3.0, so negative entries add zero.
	 */
	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, Math.max(0, srcArray[i]));
		}
	}

	/**
	 * Adds min(0, x), so only negative source values change the destination; source [-2.0, 3.0]
	 * adds -2.0 and 0.0.
	 */
	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, Math.min(0, srcArray[i]));
		}
	}

	/**
	 * Subtracts by adding the negated source value, so destination 5.0 and source 2.0 give 3.0.
	 */
	@Override
	public void minus(IVector source, IVector destination) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, -srcArray[i]);
		}
	}

	/**
	 * Subtracts only positive source values: -max(0, x) adds -3.0 for 3.0 and a zero for -2.0.
	 */
	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, -Math.max(0, srcArray[i]));
		}
	}

	/**
	 * Adds -min(0, x), the magnitude of each negative value: source -2.0 raises the destination by
	 * 2.0, while positive values add a zero.
	 */
	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.addDouble(dstBlockAddr + i, -Math.min(0, srcArray[i]));
		}
	}

	/**
	 * Overwrites destination slots with writeDouble instead of accumulating; destination elements
	 * at or past srcLen are not touched.
	 */
	@Override
	public void copyFrom(IVector source, IVector destination) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}

		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			dstBlock.writeDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

	/**
	 * Sizes are compared before the casts, so vectors of different sizes return false even when
	 * their types do not fit this binding.
	 */
	@Override
	public boolean equals(IVector source, IVector destination) {
		if (source.size() != destination.size()) {
			return false;
		}

		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// Comparing raw bit patterns makes NaN equal to NaN and 0.0 different from -0.0, unlike
		// the == operator on doubles.
		for (int i = 0; i < srcLen; i++) {
			// Avoid autoboxing.
			if (Double.doubleToLongBits(srcArray[i]) != Double.doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Only double operators are handled by this binding; this variant throws
	 * UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Throws UnsupportedOperationException like the int variant, since the source holds doubles
	 * only.
	 */
	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * The fast path makes a single plain read of block and position. If validateBlock rejects it,
	 * the whole operation goes to slowApplyAsDouble, which repeats the cast, range check and read
	 * before retrying with volatile reads.
	 */
	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			// switch to slow method right away
			this.slowApplyAsDouble(source, destination, operator);
			// The return keeps the loop below from running a second time, with the rejected block,
			// after the slow path has already applied the operator.
			return;
		}
		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		// Each slot becomes operator(destination, source); with a subtraction operator,
		// destination 5.0 and source 2.0 store 3.0.
		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Float operators are rejected with UnsupportedOperationException, matching the int and long
	 * variants.
	 */
	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/** Apply the operator to each value in this vector and put it to destination (slow path used when the block is not valid) */
	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		// The casts and range check are repeated because this protected method can also be called
		// by subclasses without going through applyAsDouble.
		final ArrayDoubleVector src = (ArrayDoubleVector) source;
		final IBlockVector<BufferDoubleVectorBlock> dst = (IBlockVector<BufferDoubleVectorBlock>) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		BufferDoubleVectorBlock dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();

		// Retry with volatile reads until a consistent block and position are read.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			do {
				dstBlock = dst.getBlockVolatile();
				dstPostion = dst.getPositionVolatile();
			} while (!ABlockVector.validateBlock(dstBlock, dstPostion));
		}
		final double[] srcArray = src.getUnderlying();
		final int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/** Apply the operation on a given index */
	protected static void applyOperation(
			final int i,
			final DoubleBinaryOperator operator,
			final double[] srcArray,
			final BufferDoubleVectorBlock dstBlock,
			final int dstBlockAddr) {
		// The current destination value is read before writing, so the operator gets the old value
		// as its left argument and the source element as its right, and its result replaces the
		// slot.
		dstBlock.writeDouble(dstBlockAddr + i,
				operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcArray[i]));
	}

}
