/*
 * Applies element-wise arithmetic, copying, equality and long-operator updates from one long-array
 * vector directly into another's backing array. Each method casts both arguments to
 * ArrayLongVector and runs dst.checkIndex(0, len) with the source length. It then takes both
 * underlying long arrays and loops over indices 0 to len - 1, so the source size decides how much
 * of the destination is read or written. Of the operator methods, only applyAsLong does any work;
 * the int, double and float variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} for arrays of long to arrays of long.
 * 
 */
public class ArrayLongToArrayLongVectorBinding extends AVectorBinding {

	/**
	 * Accumulates in place with +=. Long overflow wraps as in plain Java arithmetic, so
	 * Long.MAX_VALUE plus 1 becomes Long.MIN_VALUE.
	 */
	@Override
	public void plus(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		int len = src.size();
		// The range check runs before either underlying array is touched. Index 0 of each array is
		// used as element 0 of its vector.
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] += srcArray[i];
		}
	}

	/**
	 * Math.max(0, x) drops negative sources: destination 10 with source -3 stays 10, and with
	 * source 4 it becomes 14.
	 */
	@Override
	public void plusPositiveValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] += Math.max(0, srcArray[i]);
		}
	}

	/**
	 * Math.min(0, x) keeps only negative sources: destination 10 with source -3 becomes 7, and
	 * with source 4 it stays 10.
	 */
	@Override
	public void plusNegativeValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] += Math.min(0, srcArray[i]);
		}
	}

	@Override
	public void minus(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] -= srcArray[i];
		}
	}

	/**
	 * Subtracts positive parts only: destination 10 with source 4 becomes 6, while a negative
	 * source subtracts 0.
	 */
	@Override
	public void minusPositiveValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] -= Math.max(0, srcArray[i]);
		}
	}

	/**
	 * Subtracting the negative part increases the destination: destination 10 with source -3
	 * becomes 10 - (-3) = 13.
	 */
	@Override
	public void minusNegativeValues(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] -= Math.min(0, srcArray[i]);
		}
	}

	/**
	 * Copies the first len values element by element. Destination elements past len keep their old
	 * values.
	 */
	@Override
	public void copyFrom(final IVector source, final IVector destination) {

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			dstArray[i] = srcArray[i];
		}
	}

	@Override
	public boolean equals(final IVector source, final IVector destination) {
		// A size mismatch returns false before the casts. Two vectors of size zero return true
		// without entering the loop.
		if (source.size() != destination.size()) {
			return false;
		}

		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			if (srcArray[i] != dstArray[i]) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void applyAsInt(final IVector source, final IVector destination, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Each slot is replaced by operator(destination value, source value), so argument order
	 * matters for non-commutative operators.
	 */
	@Override
	public void applyAsLong(final IVector source, final IVector destination, final LongBinaryOperator operator) {
		final ArrayLongVector src = (ArrayLongVector) source;
		final ArrayLongVector dst = (ArrayLongVector) destination;

		final int len = src.size();
		dst.checkIndex(0, len);

		final long[] srcArray = (long[]) src.getUnderlying();
		final long[] dstArray = (long[]) dst.getUnderlying();

		for (int i = 0; i < len; i++) {
			applyOperation(i, operator, srcArray, dstArray);
		}

	}

	@Override
	public void applyAsDouble(final IVector source, final IVector destination, final DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(final IVector source, final IVector destination, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * The left argument is the current destination value and the right argument is the source
	 * value. With Math::max, destination 2 and source 5, the slot stores 5.
	 */
	protected static void applyOperation(final int i, final LongBinaryOperator operator, final long[] srcArray,
			final long[] dstArray) {
		dstArray[i] = operator.applyAsLong(dstArray[i], srcArray[i]);
	}

}
