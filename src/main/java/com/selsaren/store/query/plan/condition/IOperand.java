package com.selsaren.store.query.plan.condition;

import java.util.Set;

/**
 * Interface for an operand, compiled representation of a element in a test.
 * 
 *
 */
public interface IOperand {

	/**
	 * @param queryParams Query parameters
	 * @return true if the given operand is able to return a legal value
	 */
	public boolean canMatch(Object[] queryParams);

	/**
	 * @return true if <code>getValue(parameters)</code> returns at most one value, false otherwise.
	 */
	public boolean hasAtMostOneValue();

	/**
	 * @param queryParams Query parameters
	 * @return a set of values for this operand
	 */
	public Set<Object> getValue(Object[] queryParams);
}
