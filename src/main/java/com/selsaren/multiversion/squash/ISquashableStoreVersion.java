/*
 * Squashable, discardable store version whose partitions, looked up by id, are squashable
 * partition versions.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.store.IStoreVersion;

public interface ISquashableStoreVersion
		extends
			IStoreVersion,
			ISquashableVersion<ISquashableStoreVersion>,
			IDiscardableVersion {

	@Override
	ISquashableStorePartitionVersion getPartition(int partitionId);

}
