/*
 * Implements the element-wise operations of AVectorBinding for an int-array source and an
 * int-array destination, and updates the destination in place. Each supported operation casts both
 * vectors and calls checkIndex on the destination with 0 and the source size. It then loops over
 * the raw int arrays for the first source-size elements, so any destination elements past that
 * point are left as they were. Arithmetic is plain int arithmetic, so sums and differences wrap on
 * overflow.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Class to implement operator calls for ArrayVector as destination and
 * ArrayVector as source.
 */
public class ArrayIntegerToArrayIntegerVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector source, IVector destination) {
		// Both casts run before anything is read or written, so a vector of another type throws
		// ClassCastException with the destination unchanged.
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		// This runs before any write, so if it throws, no destination element has been modified.
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		// Works directly on the backing arrays; if source and destination are the same vector,
		// each element is doubled, e.g. 4 becomes 8.
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] += srcArray[i];
		}
	}

	@Override
	public void plusPositiveValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Only positive source values are added: Math.max(0, -3) is 0, so a destination of 10
			// stays 10, while a source of 5 makes it 15.
			dstArray[i] += Math.max(0, srcArray[i]);
		}
	}

	@Override
	public void plusNegativeValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Only negative source values are added: a source of -3 turns 10 into 7, while a
			// source of 5 contributes Math.min(0, 5) = 0.
			dstArray[i] += Math.min(0, srcArray[i]);
		}
	}

	@Override
	public void minus(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// int subtraction wraps, e.g. a destination of Integer.MIN_VALUE minus a source of 1
			// becomes Integer.MAX_VALUE.
			dstArray[i] -= srcArray[i];
		}
	}

	@Override
	public void minusPositiveValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Subtracts only the positive part: a source of 5 takes 10 to 5, and a source of -3
			// leaves 10.
			dstArray[i] -= Math.max(0, srcArray[i]);
		}
	}

	@Override
	public void minusNegativeValues(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Subtracting the negative part raises the destination: a source of -3 takes 10 to 13,
			// and non-negative sources leave it alone.
			dstArray[i] -= Math.min(0, srcArray[i]);
		}
	}

	@Override
	public void copyFrom(IVector source, IVector destination) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		// Overwrites only the indices below the source size; a longer destination keeps its tail.
		for (int i = 0; i < srcLen; i++) {
			dstArray[i] = srcArray[i];
		}
	}

	@Override
	public boolean equals(IVector source, IVector destination) {
		// Sizes are compared before any cast, so vectors of different length are unequal at once;
		// two empty vectors reach a loop with nothing to compare and are equal.
		if (source.size() != destination.size()) {
			return false;
		}

		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Returns at the first index where the values differ.
			if (srcArray[i] != dstArray[i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator) {
		ArrayIntegerVector src = (ArrayIntegerVector) source;
		ArrayIntegerVector dst = (ArrayIntegerVector) destination;

		int srcLen = src.size();
		dst.checkIndex(0, srcLen);

		int[] srcArray = src.getUnderlying();
		int[] dstArray = dst.getUnderlying();

		for (int i = 0; i < srcLen; i++) {
			// Each element becomes operator(destination, source) in that order: with (a, b) -> a -
			// b, a destination of 10 and a source of 3 give 7.
			applyOperation(i, operator, srcArray, dstArray);
		}
	}

	@Override
	public void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator) {
		// For an int destination, only IntBinaryOperator is accepted; the long, double and float
		// variants throw.
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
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
	 * Method create to be called in the for loop in the applyAsInt method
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
	protected static void applyOperation(int i, IntBinaryOperator operator, int[] srcArray, int[] dstArray) {
		// The destination's current value is the left operand, and the result is written back to
		// the same index.
		dstArray[i] = operator.applyAsInt(dstArray[i], srcArray[i]);
	}
}
