package com.selsaren.store.query.plan.condition.impl;

import com.selsaren.store.query.plan.condition.IOperand;

/**
 * Operand on a single dynamic parameter.
 * 
 *
 */
public abstract class ADynamicOperand implements IOperand {
	/** Parameter index. */
	protected final int parameterIndex;
	
	/**
	 * Constructor.
	 * 
	 * @param parameterIndex Parameter index
	 */
	public ADynamicOperand(int parameterIndex) {
		// The index selects which entry of the query parameters array this operand reads at
		// execution time.
		this.parameterIndex = parameterIndex;
	}
}
