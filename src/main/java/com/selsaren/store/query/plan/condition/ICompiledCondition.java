package com.selsaren.store.query.plan.condition;

/**
 * Optimized version of a {@link com.selsaren.condition.ICondition}.
 */
public interface ICompiledCondition {

	/**
	 * Creates an instance to be used in execution.
	 * 
	 * @param partitionId The partition ID.
	 * @param params Query parameters.
	 * @return The newly created record filter.
	 */
	public abstract ICompiledConditionInstance createInstance(int partitionId, Object[] params);
}
