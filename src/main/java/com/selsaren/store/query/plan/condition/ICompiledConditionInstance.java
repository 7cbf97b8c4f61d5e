package com.selsaren.store.query.plan.condition;

import com.selsaren.store.record.IRecordReader;

/**
 * Compiled condition for execution.
 *
 */
public interface ICompiledConditionInstance {

	/**
	 * Evaluates the current condition.
	 * 
	 * @param record The record to test for matching.
	 * @return true if the given record matches this compiled condition, false otherwise
	 */
	public boolean evaluate(IRecordReader record);

	/**
	 * @return true if the condition will never match, false otherwise.
	 */
	public boolean willNeverMatch();
}
