package com.selsaren.store.query.plan;

import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.record.IRecordFormat;

/**
 * Interface for the part of a query operation acting on the content of a partition
 */
public interface ICompiledPartitionOperation {
	/**
	 * Extracts a partition selector to select partitions to execute the query on.
	 * 
	 * @param partitioning The store partitioning.
	 * @param recordFormat The record format.
	 * @return A partition selector.
	 */
	IPartitionSelector extractPartitionSelector(IPartitioning partitioning, IRecordFormat recordFormat);

	/**
	 * Is the operation a content operation.
	 * 
	 * @return true if the operation is a content operation
	 */
	boolean isContentOperation();
}
