package com.selsaren.vector;

import com.syvirel.fwk.util.FloatBinaryOperator;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Runs the element-wise operations from a source vector into a destination vector, for one pair
 * of vector classes. Only the first source.size() elements of the destination are written.
 */
public interface IVectorBinding {

	/** Adds source into destination. */
	void plus(IVector source, IVector destination);

	/** Adds the positive elements of source into destination. */
	void plusPositiveValues(IVector source, IVector destination);

	/** Adds the negative elements of source into destination. */
	void plusNegativeValues(IVector source, IVector destination);

	/** Subtracts source from destination. */
	void minus(IVector source, IVector destination);

	/** Subtracts the positive elements of source from destination. */
	void minusPositiveValues(IVector source, IVector destination);

	/** Subtracts the negative elements of source from destination. */
	void minusNegativeValues(IVector source, IVector destination);

	/** Copies source into destination. */
	void copyFrom(IVector source, IVector destination);

	/**
	 * @return true if both vectors have the same size, component type and elements
	 */
	boolean equals(IVector source, IVector destination);

	/** Sets each destination element to the operator applied to the two elements. */
	void applyAsInt(IVector source, IVector destination, IntBinaryOperator operator);

	/** Sets each destination element to the operator applied to the two elements. */
	void applyAsLong(IVector source, IVector destination, LongBinaryOperator operator);

	/** Sets each destination element to the operator applied to the two elements. */
	void applyAsDouble(IVector source, IVector destination, DoubleBinaryOperator operator);

	/** Sets each destination element to the operator applied to the two elements. */
	void applyAsFloat(IVector source, IVector destination, FloatBinaryOperator operator);

}
