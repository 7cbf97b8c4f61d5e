package com.selsaren.condition;

/**
 * Condition with a constant operand.
 * 
 *
 */
public interface IConstantCondition extends IBaseCondition {

	/**
	 * The single parameter given to this condition.
	 * <p>
	 * May be null.
	 * 
	 * @return the operand of this condition.
	 */
	Object getOperand();

}
