package com.selsaren.store.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.MemoryStatisticBuilder;
import com.selsaren.store.IMultiVersionPrimaryRecordIndex;
import com.selsaren.store.IMultiVersionSecondaryRecordIndex;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionContent;
import com.selsaren.store.record.impl.Records;

import java.util.Arrays;

/**
 * JMX monitor of a store partition.
 */
public class StorePartitionMonitor {

	/** The monitored partition */
	protected final IMultiVersionStorePartition partition;

	/** Dictionaries of the store, to print the values of the dictionarized fields */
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
	 * @return the identifier of the partition
	 */
	@JmxAttribute(desc = "The identifier of the partition.")
	public int getPartitionId() {
		return partition.getPartitionId();
	}

	/**
	 * @return the number of rows of the latest version, deleted rows included
	 */
	@JmxAttribute(desc = "The number of rows of the latest version, deleted rows included.")
	public int getRowCount() {
		return partition.getMostRecentVersion().getRecords().size();
	}

	/**
	 * @return the usage of the chunks holding the records
	 */
	@JmxAttribute(desc = "The usage of the chunks holding the records.")
	public String getChunkStatistics() {
		return partition.getBase().computeStatistics().buildMessage();
	}

	/**
	 * Reads a row of the latest version.
	 *
	 * @param row the row to read
	 * @return the values of the row, or a message when the row does not exist in that version
	 */
	@JmxOperation(desc = "Reads a row of the latest version.", params = { "row" })
	public String readRow(int row) {
		final IRecordSetVersion records = partition.getMostRecentVersion().getRecords();
		if (row < 0 || row >= records.size() || !records.exists(row)) {
			return "Row " + row + " does not exist in the latest version of partition " + getPartitionId() + " of " + storeMetadata.getName();
		}
		return Arrays.toString(Records.toTuple(records.read(row), dictionaries));
	}

	/**
	 * @return the statistic of the memory held by the records and the indexes of the partition
	 */
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new MemoryStatisticBuilder();
		final IStorePartitionContent content = partition.getContent();
		if (content != null) {
			if (content.getRecords().getBase() instanceof IMemoryMonitored) {
				builder.withChild(((IMemoryMonitored) content.getRecords().getBase()).getMemoryStatistic());
			}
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
