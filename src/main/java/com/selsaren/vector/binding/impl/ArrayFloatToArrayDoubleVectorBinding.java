/*
 * Adds, subtracts, copies or combines the elements of a float array vector into a double array
 * vector, index by index. Each method casts both arguments to their concrete array vector types,
 * calls checkIndex on the destination with 0 and the source length, and then loops straight over
 * the two backing arrays, so only the first source-length destination elements can change. Every
 * float widens exactly to double before the arithmetic. Of the operator forms, only applyAsDouble
 * runs; the int, long and float forms throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToArrayDoubleVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// The casts throw ClassCastException for any other vector type, before anything is
		// written.
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		// checkIndex gets the whole source range before the loop starts, so whatever it rejects is
		// rejected before any element changes; a source of size 0 leaves the destination as it
		// was.
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// The float widens to its exact double value, so 0.1f adds 0.100000001490116..., not
			// 0.1.
			dstArray[i] += srcArray[i];
		}

	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Math.max with 0f drops negative values: src 2.5f adds 2.5, src -2.5f adds 0, and a
			// NaN source still makes the element NaN.
			dstArray[i] += Math.max(0f, srcArray[i]);
		}

	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Only the non-positive part counts: src -2.5f adds -2.5, src 2.5f adds 0.
			dstArray[i] += Math.min(0f, srcArray[i]);
		}

	}

	@Override
	public void minus(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= srcArray[i];
		}

	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// With dst 5.0, src 2.0f gives 3.0, while src -2.0f leaves 5.0.
			dstArray[i] -= Math.max(0f, srcArray[i]);
		}

	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Subtracting the negative part raises the element: dst 5.0 and src -2.0f give 7.0.
			dstArray[i] -= Math.min(0f, srcArray[i]);
		}

	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Overwrites rather than accumulates; elements at or past the source length keep their
			// old values.
			dstArray[i] = srcArray[i];
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		return false;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayDoubleVector dst = (ArrayDoubleVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final double[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstArray);
		}
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	protected static void applyOperation(int i, DoubleBinaryOperator operator, final float[] srcArray, final double[] dstArray) {
		// The operator gets the current destination value first and the source value second, and
		// its result replaces the element; with (a, b) -> a - b, dst 5.0 and src 2.0f give 3.0.
		dstArray[i] = operator.applyAsDouble(dstArray[i], srcArray[i]);
	}

}
