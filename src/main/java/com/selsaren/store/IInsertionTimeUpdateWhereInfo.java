package com.selsaren.store;

import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;

/**
 * {@link IUpdateWhereInfo} which represents the insertion time variant.
 */
public interface IInsertionTimeUpdateWhereInfo  extends IUpdateWhereInfo{
	
	/**
	 * Narrowed to a compiled condition instance, so insertion time triggers carry a condition that
	 * is ready to evaluate.
	 */
	ICompiledConditionInstance getCondition();
	/**
	 * Returns the flattener factory for this UpdateWhereInfo
	 * @return the flattener factory for this UpdateWhereInfo
	 */
	public IRecordFlattenerFactory getFlattenerFactory() ;


}
