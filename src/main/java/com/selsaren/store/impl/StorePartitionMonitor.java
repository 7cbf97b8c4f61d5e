package com.selsaren.store.impl;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionContent;
import com.selsaren.store.record.impl.Records;

/**
 * JMX monitor of a store partition.
 */
public class StorePartitionMonitor {

	/** The monitored partition */
	protected final IMultiVersionStorePartition partition;

	/** Dictionaries of the store */
	protected final Records.IDictionaryProvider dictionaries;

	/** Metadata of the store */
	protected final IStoreMetadata storeMetadata;

	/**
	 * Constructor
	 *
	 * @param partition the monitored partition
	 * @param dictionaries the dictionaries of the store
	 * @param storeMetadata the metadata of the store
	 */
	public StorePartitionMonitor(IMultiVersionStorePartition partition, Records.IDictionaryProvider dictionaries, IStoreMetadata storeMetadata) {
		this.partition = partition;
		this.dictionaries = dictionaries;
		this.storeMetadata = storeMetadata;
	}

	/**
	 * @return the statistic of the memory held by the records and the indexes of the partition
	 */
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new MemoryStatisticBuilder();
		// Before the content is allocated, the statistic has no child but still carries its name
		// and attributes.
		final IStorePartitionContent content = partition.getContent();
		if (content != null) {
			// The records are counted only when their base reports its own memory.
			if (content.getRecords().getBase() instanceof IMemoryMonitored) {
				builder.withChild(((IMemoryMonitored) content.getRecords().getBase()).getMemoryStatistic());
			}
			// The key index is counted only when it stands among the primary indexes; it is not
			// added on its own.
			for (IMultiVersionPrimaryRecordIndex index : content.getPrimaryIndexes()) {
				builder.withChild(index.getMemoryStatistic());
			}
			for (IMultiVersionSecondaryRecordIndex index : content.getSecondaryIndexes()) {
				builder.withChild(index.getMemoryStatistic());
			}
		}
		return builder
				.withName("partition")
				.withCreatorClass(getClass())
				.withAttribute("partitionId", partition.getPartitionId())
				.withAttribute("storeName", storeMetadata.getName())
				.build();
	}

}
