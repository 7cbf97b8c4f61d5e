package com.selsaren.store.query.condition;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.record.IRecordFormat;

/**
 * 
 * Interface describing an operation that needs to be performed on a store
 * 
 *
 */
public interface ICompiledOperation {

	/**

	 * Return the partitions concerned by the operation to be executed.
	 * The partitions are extracted from, first the outer context (which is the parent context if we decide to split the execution between several
	 * partitions) and second, the current operation and finally from child references. When several of these cases lead to different partition selectors
	 * we consider the intersection between the content of these selectors to be valid (unless there is no intersection)
	 * 
	 * @param partitioning the partitioning used by the store for its data
	 * @param recordFormat the record format of the store
	 */
	IPartitionSelector extractPartitionSelector(IPartitioning partitioning, IRecordFormat recordFormat);

	/**
	 * Append the operations performed to the execution plan on each partition and to the aggregator involved in the execution context.
	 * 
	 * @param storePartitionViews partitions view involved in the execution
	 * @param executionPlanBuilder execution plan where to append the operations
	 */
	void planify(IStorePartitionView[] storePartitionViews, IExecutionPlanBuilder executionPlanBuilder);
	
}
