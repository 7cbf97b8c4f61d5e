package com.syvirel.fwk.util;

/**
 * An operation on two float operands that gives a float, the float counterpart of
 * {@link java.util.function.DoubleBinaryOperator}.
 */
@FunctionalInterface
public interface FloatBinaryOperator {

	/**
	 * Applies this operator to the given operands.
	 * @param left the first operand
	 * @param right the second operand
	 * @return the result
	 */
	float applyAsFloat(float left, float right);

}
