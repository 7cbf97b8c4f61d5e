package com.selsaren.store.query.plan.condition;

import gnu.trove.set.TIntSet;

/**
 * Operand handling dictionaries.
 */
public interface IDictionaryOperand extends IOperand {

	/**
	 * @param params Query parameters
	 * @return a set of operand codes for this operand
	 */
	public TIntSet getPositions(Object[] params);

}
