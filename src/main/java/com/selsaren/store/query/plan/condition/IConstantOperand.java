package com.selsaren.store.query.plan.condition;

/**
 * Operand that do not require values from the parameters, i.e. operand that are constants
 */
public interface IConstantOperand extends IOperand {

}
