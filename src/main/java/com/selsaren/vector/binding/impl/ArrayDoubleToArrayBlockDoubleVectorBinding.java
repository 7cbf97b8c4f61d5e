/*
 * Applies element-wise double arithmetic from an array-backed source vector onto a destination
 * whose values sit inside a shared block vector at some position. Each operation casts its
 * arguments and runs the destination range check for the source length. It then obtains a block
 * and position pair that validateBlock accepts, re-reading them through the volatile getters until
 * it does. Finally it walks the source array, writing into the block at the address derived from
 * the position. Only double operators are supported; the int, long and float apply methods always
 * throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.impl.ABlockVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayDoubleToArrayBlockDoubleVectorBinding extends AVectorBinding {
	@Override
	public void plus(IVector source, IVector destination) {
		// The casts throw ClassCastException unless the source is an ArrayDoubleVector and the
		// destination an IBlockVector over ArrayDoubleVector blocks; every working method here
		// relies on those two types.
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		// The range check runs before the block is fetched or any element is written, using the
		// source length; the loops then touch only the first srcLen destination elements.
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// The plain getters are tried first. Only when validateBlock rejects that pair does the
		// loop spin, re-reading block and position together through the volatile getters until a
		// pair passes, so the block and the address always come from one accepted read.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		// The int element address inside the block is derived from the long position; source
		// element i lands at dstBlockAddr + i.
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// addDouble adds to the block's existing value rather than replacing it.
			dstBlock.addDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// Only positive parts are added: source {-2, 3} adds 0 and 3.
			dstBlock.addDouble(dstBlockAddr + i, Math.max(0.0D, srcArray[i]));
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// Only negative parts are added: source {-2, 3} adds -2 and 0.
			dstBlock.addDouble(dstBlockAddr + i, Math.min(0.0D, srcArray[i]));
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// Subtraction is done by adding the negated source value, since the block is updated
			// through addDouble.
			dstBlock.addDouble(dstBlockAddr + i, -srcArray[i]);
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// Subtracts the positive parts: source {-2, 3} changes the destination by 0 and -3.
			dstBlock.addDouble(dstBlockAddr + i, -Math.max(0.0D, srcArray[i]));
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// Negating the negative part makes this an increase: source {-2, 3} changes the
			// destination by +2 and 0.
			dstBlock.addDouble(dstBlockAddr + i, -Math.min(0.0D, srcArray[i]));
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// writeDouble overwrites, unlike the addDouble used by the arithmetic methods.
			dstBlock.writeDouble(dstBlockAddr + i, srcArray[i]);
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Sizes are compared before any cast or range check, so vectors of different length return
		// false without either happening.
		if (source.size() != destination.size()) {
			return false;
		}
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			// Comparing raw bits means NaN equals NaN, while 0.0 and -0.0 count as different.
			if (Double.doubleToLongBits(srcArray[i]) !=
					Double.doubleToLongBits(dstBlock.readDouble(dstBlockAddr + i)))
				return false;
		}
		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	@Override
	public void applyAsDouble(
			IVector source,
			IVector destination,
			DoubleBinaryOperator operator) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// Unlike the other methods, a rejected first read does not spin here; the whole operation
		// goes to slowApplyAsDouble, which starts over from the casts and range check.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			slowApplyAsDouble(source, destination, operator);
			return;
		}
		double[] srcArray = src.getUnderlying();
		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	@Override
	public void applyAsFloat(
			IVector source,
			IVector destination,
			FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	protected void slowApplyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		IBlockVector<ArrayDoubleVector> dst = (IBlockVector<ArrayDoubleVector>) destination;
		int srcLen = src.size();
		dst.checkIndex(0, srcLen);
		ArrayDoubleVector dstBlock = dst.getBlock();
		long dstPostion = dst.getPosition();
		// Spins on the volatile getters, like the other methods, until validateBlock accepts the
		// block and position pair.
		if (!ABlockVector.validateBlock(dstBlock, dstPostion)) {
			while (!ABlockVector.validateBlock(dstBlock = dst.getBlockVolatile(), dstPostion = dst.getPositionVolatile())) {
			}
		}
		double[] srcArray = src.getUnderlying();

		int dstBlockAddr = ABlockVector.getBlockPosition(dstPostion);
		for (int i = 0; i < srcLen; ++i) {
			applyOperation(i, operator, srcArray, dstBlock, dstBlockAddr);
		}
	}

	/**
	 * Reads the current destination value, passes it as the operator's first argument with the
	 * source value as the second, then writes the result back: with (a, b) -> a * b, destination 2
	 * and source 3, the element becomes 6.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, double[] srcArray,
			ArrayDoubleVector dstBlock, int dstBlockAddr) {
		dstBlock.writeDouble(dstBlockAddr + i,
				operator.applyAsDouble(dstBlock.readDouble(dstBlockAddr + i), srcArray[i]));
	}
}
