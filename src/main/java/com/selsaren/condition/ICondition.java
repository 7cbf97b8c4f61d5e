package com.selsaren.condition;

/**
 * Describes which data is required to specialize an {@link ICondition}.
 * 
 *
 */
public interface ICondition {

	/**
	 * Returns the fields required by this {@link ICondition}.
	 * 
	 */
	String[] getFields();
}
