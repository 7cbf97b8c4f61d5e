/*
 * Adds, subtracts, copies or combines elements from one float array vector into another, and
 * compares two float array vectors. Each method casts both arguments, calls checkIndex on the
 * destination with 0 and the source length, and then loops over the two backing arrays, so only
 * the first source-length destination elements can change. All arithmetic stays in float, so each
 * result is rounded to float. Of the operator forms, only applyAsFloat runs; the others throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

public class ArrayFloatToArrayFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		// checkIndex gets the full source range before any element is touched; an empty source
		// leaves the destination as it was.
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// The sum is rounded to float: dst 16777216f plus 1f stays 16777216f, because 16777217
			// has no float form.
			dstArray[i] += srcArray[i];
		}

	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Math.max with 0f keeps positive parts only: src 3f adds 3, src -3f adds 0, and a NaN
			// source makes the element NaN.
			dstArray[i] += Math.max(0f, srcArray[i]);
		}

	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Math.min with 0f keeps non-positive parts only: src -3f adds -3, src 3f adds 0.
			dstArray[i] += Math.min(0f, srcArray[i]);
		}

	}

	@Override
	public void minus(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			dstArray[i] -= srcArray[i];
		}

	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// With dst 5f, src 2f gives 3f, while src -2f leaves 5f.
			dstArray[i] -= Math.max(0f, srcArray[i]);
		}

	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Subtracting a negative part raises the element: dst 5f and src -2f give 7f.
			dstArray[i] -= Math.min(0f, srcArray[i]);
		}

	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Overwrites the first source-length elements; later elements are left as they were.
			dstArray[i] = srcArray[i];
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Sizes are compared before the casts, so vectors of different lengths return false
		// whatever their types, while equal sizes with another vector type throw
		// ClassCastException at the cast.
		if (source.size() != destination.size()) {
			return false;
		}

		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Floats are compared by bit pattern rather than with ==: floatToIntBits maps every
			// NaN to one value, so NaN matches NaN, while 0.0f and -0.0f differ.
			if (Float.floatToIntBits(srcArray[i]) != Float.floatToIntBits(dstArray[i])) {
				return false;
			}
		}

		// Reached only when every index matched, so two empty vectors are equal.
		return true;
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
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		ArrayFloatVector src = (ArrayFloatVector) source;
		ArrayFloatVector dst = (ArrayFloatVector) destination;
		final int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		final float[] srcArray = src.getUnderlying();
		final float[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			applyOperation(i, operator, srcArray, dstArray);
		}
	}

	protected static void applyOperation(int i, FloatBinaryOperator operator, final float[] srcArray, final float[] dstArray) {
		// The current destination value is the first operand and the source value the second; with
		// (a, b) -> a * b, dst 4f and src 1.5f give 6f.
		dstArray[i] = operator.applyAsFloat(dstArray[i], srcArray[i]);
	}

}
