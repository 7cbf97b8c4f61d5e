/*
 * Holds the record format, chunk size and allocation settings shared by factories that build
 * IMultiVersionRecordSet partition contents, and leaves creation to subclasses. Per-partition
 * caching is refused: removeCache and setCache both throw UnsupportedOperationException.
 */
package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.record.IRecordFormat;

/**
 * Abstract implementation for {@link IMultiVersionRecordSet} factories
 * 
 *
 */
public abstract class ARecordSetFactory implements IPartitionContentFactory<IMultiVersionRecordSet> {
	protected final IRecordFormat recordFormat;
	protected final int chunkSize;
	/**
	 * The array is kept by reference, so later changes by the caller show through.
	 */
	protected final IAllocationSettings[] allocationSettings;

	public ARecordSetFactory(
			IRecordFormat recordFormat,
			int chunkSize,
			IAllocationSettings[] allocationSettings
	) {
		super();
		this.recordFormat = recordFormat;
		this.chunkSize = chunkSize;
		this.allocationSettings = allocationSettings;
	}

	@Override
	public IMultiVersionRecordSet removeCache(int partitionId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCache(int partitionId, IMultiVersionRecordSet object) {
		throw new UnsupportedOperationException();
	}
}
