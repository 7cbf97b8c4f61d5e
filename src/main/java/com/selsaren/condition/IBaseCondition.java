package com.selsaren.condition;

/**
 * Base condition from which all other condition types are derived.
 *
 *
 */
public interface IBaseCondition extends ICondition {

	/**
	 * Returns the literal code, identifying this {@link IBaseCondition}.
	 * 
	 * @return the literal code.
	 */
	ImplementationCode getImplementationCode();

	/**
	 * Returns whether the condition has a constant operand (constant not required).
	 * 
	 * @return Whether the condition has a constant operand.
	 */
	public boolean hasConstantOperand();

	/**
	 * Returns the sub-conditions of this condition.
	 * <p>
	 * Operators in this interface return zero or more sub-conditions.
	 * 
	 * @return the sub-conditions of this condition.
	 */
	ICondition[] getSubConditions();
}
