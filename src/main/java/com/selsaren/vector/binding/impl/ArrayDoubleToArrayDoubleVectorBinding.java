/*
 * Performs element-wise double operations between two array-backed vectors by reading and writing
 * their underlying double arrays directly. Each method casts both arguments and runs the
 * destination range check for the source length. It then loops over the first srcLen elements in
 * place, so destination elements past that length stay unchanged. Only the double apply method
 * works; the int, long and float ones always throw.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Fast internal {@link IVector vector} access.
 *
 */
public class ArrayDoubleToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {

		// Both casts throw ClassCastException unless each argument is an ArrayDoubleVector.
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		// Runs before either array is read or written, using the source length as the range.
		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for(int i=0;i<srcLen;++i) {
			// Source element i is added to destination element i; a source of length 0 leaves the
			// destination unchanged.
			dstArray[i] += srcArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Source {-2, 3} adds 0 and 3.
			dstArray[i] += Math.max(0d, srcArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Source {-2, 3} adds -2 and 0.
			dstArray[i] += Math.min(0d, srcArray[i]);
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			dstArray[i] -= srcArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Source {-2, 3} changes the destination by 0 and -3.
			dstArray[i] -= Math.max(0d, srcArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; ++i) {
			// Subtracting the negative part raises the value: source {-2, 3} changes the
			// destination by +2 and 0.
			dstArray[i] -= Math.min(0d, srcArray[i]);
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for(int i=0;i<srcLen;++i) {
			// Plain assignment, so the first srcLen destination elements end up equal to the
			// source and the rest keep their old values.
			dstArray[i] = srcArray[i];
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Different lengths give false before the casts, so such vectors never reach a
		// ClassCastException here.
		if (source.size() != destination.size()) return false;

		ArrayDoubleVector src = (ArrayDoubleVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for(int i=0;i<srcLen;++i) {
			// Bitwise comparison: NaN matches NaN, and 0.0 does not match -0.0.
			if(Double.doubleToLongBits(srcArray[i]) != Double.doubleToLongBits(dstArray[i]))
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
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;

		int srcLen = src.size();

		dst.checkIndex(0, srcLen);

		double[] srcArray = src.getUnderlying();
		double[] dstArray = dst.getUnderlying();

		for(int i=0;i<srcLen;++i) {
			// Each element is read, combined and written back before the next one, so the operator
			// sees the destination's value from before this call.
			applyOperation(i, operator, srcArray, dstArray);
		}
	}

	@Override
	public void applyAsFloat(
			IVector source,
			IVector destination,
			FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + getClass().getName());
	}

	/**
	 * The destination value is the operator's first argument and the source value its second: with
	 * (a, b) -> a - b, destination 5 and source 2, the element becomes 3.
	 */
	protected static void applyOperation(int i, DoubleBinaryOperator operator, double[] srcArray, double[] dstArray) {
		dstArray[i] = operator.applyAsDouble(dstArray[i], srcArray[i]);
	}
}
