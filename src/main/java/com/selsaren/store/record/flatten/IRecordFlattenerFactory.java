package com.selsaren.store.record.flatten;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;

/**
 * Factory that creates {@link IBeforeAddRecordFlattener} instances
 *
 */
public interface IRecordFlattenerFactory {

	/**
	 * Creates a {@link IBeforeAddRecordFlattener} for the given {@link IStorePartitionView base store partition}
	 * @param basePartition The base store partition
	 * @return A flattener instance
	 */
	IBeforeAddRecordFlattener create(IStorePartitionView basePartition);
	
	/**
	 * Returns the format of the records in the target store after the flattening
	 * @return The format of the records in the target store after the flattening
	 */
	IRecordFormat getRecordFormat();
	
}
