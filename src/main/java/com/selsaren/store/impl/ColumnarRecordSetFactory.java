/*
 * Builds the per-partition record set of a store: each create call makes a new ColumnarRecordSet
 * from the record format, chunk size, allocation settings and the partition's single-value field
 * map, then wraps it in a MultiVersionColumnarRecordSet. The field map lookup and the wrapping
 * step are protected methods, so a subclass can change either one.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.map.TIntIntMap;

/**
 * Creates {@link ColumnarRecordSet} and {@link MultiVersionColumnarRecordSet}
 * 
 * 
 */
public class ColumnarRecordSetFactory extends ARecordSetFactory {

	/** Store partitioning, if set */
	protected final IPartitioning storePartitioning;

	public ColumnarRecordSetFactory(IPartitioning partitioning, IRecordFormat recordFormat, int chunkSize, IAllocationSettings[] allocationSettings) {
		super(recordFormat, chunkSize, allocationSettings);
		this.storePartitioning = partitioning;
	}

	@Override
	public MultiVersionColumnarRecordSet create(int partitionId, long epoch) {
		// The epoch argument is not read here; the partition id only selects the field map.
		return createMultiVersionController(new ColumnarRecordSet(
				recordFormat,
				chunkSize,
				allocationSettings,
				getSingleValueFieldMap(partitionId)));
	}

	protected TIntIntMap getSingleValueFieldMap(int partitionId) {
		return PartitioningUtil.getPartitionedByValueMap(storePartitioning, partitionId);
	}

	protected MultiVersionColumnarRecordSet createMultiVersionController(ColumnarRecordSet base) {
		return new MultiVersionColumnarRecordSet(base);
	}
}
