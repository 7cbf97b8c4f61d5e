/*
 * Implements the element-wise operations of AVectorBinding for an int-array source and a
 * long-array destination, and updates the destination in place. Each arithmetic or copy operation
 * casts the vectors and calls checkIndex on the destination with 0 and the source size. It then
 * walks the first source-size elements of the raw arrays, widening every int to long before
 * combining it. Of the apply methods, only applyAsLong does any work; the others throw
 * UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class to implement operator calls for ArrayVector as destination and
 * ArrayVector as source.
 */
public class ArrayIntegerToArrayLongVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// These casts throw ClassCastException unless the source is an ArrayIntegerVector and the
		// destination an ArrayLongVector; nothing has been written by then.
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		// This is checked before any write, so if it throws, no destination element changes.
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// The int is widened to long before the addition, so adding Integer.MAX_VALUE to a
			// destination holding Integer.MAX_VALUE gives 4294967294 instead of wrapping at the
			// int range.
			dstArray[i] += srcArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Negative sources contribute 0: a source of -7 leaves the destination as it is, while
			// a source of 7 adds 7.
			dstArray[i] += Math.max(0, srcArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Only negative sources count: a source of -7 takes 100 to 93.
			dstArray[i] += Math.min(0, srcArray[i]);
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// This subtraction is done in long: a destination of 0 minus a source of
			// Integer.MIN_VALUE gives 2147483648, which fits.
			dstArray[i] -= srcArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Math.max runs on int and is then widened; a source of 7 takes 100 to 93, and a
			// source of -7 leaves 100.
			dstArray[i] -= Math.max(0, srcArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Subtracting Math.min(0, s) adds the magnitude of a negative source: -7 takes 100 to
			// 107, and Integer.MIN_VALUE adds 2147483648 without overflow.
			dstArray[i] -= Math.min(0, srcArray[i]);
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Each int is sign-extended into its long slot, so -1 is stored as -1L; indices past
			// the source size are untouched.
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
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayLongVector dst = (ArrayLongVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		long[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Each destination long becomes operator(destination, widened source), with the
			// destination as the left operand.
			applyOperation(i, operator, srcArray, dstArray);
		}
	}

	@Override
	public void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 *
	 * Method create to be called in the for loop in the applyAsLong method
	 *
	 * @param i
	 *            index value
	 * @param operator
	 *            operator the operation
	 * @param srcArray
	 *            the source array
	 * @param dstArray
	 *            the destination array
	 */
	protected static void applyOperation(int i, LongBinaryOperator operator, int[] srcArray, long[] dstArray) {
		// The int source value is widened to long for the right operand, and the result overwrites
		// the destination element.
		dstArray[i] = operator.applyAsLong(dstArray[i], srcArray[i]);
	}

}
