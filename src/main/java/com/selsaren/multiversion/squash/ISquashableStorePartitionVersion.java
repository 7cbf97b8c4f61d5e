/*
 * Squashable, discardable store partition version; its overrides narrow the records, key index and
 * both index arrays to squashable types, and it also exposes a partition base.
 */
package com.selsaren.multiversion.squash;

import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.impl.StorePartitionBase;

public interface ISquashableStorePartitionVersion
		extends
			IStorePartitionVersion,
			ISquashableVersion<ISquashableStorePartitionVersion>,
			IDiscardableVersion {

	@Override
	ISquashableRecordSetVersion getRecords();

	@Override
	ISquashablePrimaryRecordIndexVersion getKeyIndex();

	@Override
	ISquashablePrimaryRecordIndexVersion[] getPrimaryIndexes();

	@Override
	ISquashableSecondaryRecordIndexVersion[] getSecondaryIndexes();

	StorePartitionBase getBase();

	void squashAllAfter();
}
