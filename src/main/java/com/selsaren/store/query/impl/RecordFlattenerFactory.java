package com.selsaren.store.query.impl;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.IBeforeAddRecordFlattener;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.record.flatten.impl.BeforeAddRecordFlattener;

/**
 * Allows to create new instances of {@link IRecordFlattener} targeting the same {@link IRecordFormat}. The {@link IRecordFormat}
 * of the created flatteners is given at the construction of the {@link #RecordFlattenerFactory}.
 *
 */
public class RecordFlattenerFactory implements IRecordFlattenerFactory {

	/**
	 * Format of the records the created flatteners produce, also returned by getRecordFormat.
	 */
	protected final IRecordFormat flattenFormat;
	protected final int[] flatteningInstructions;

	public RecordFlattenerFactory(IRecordFormat flattenFormat, int[] flatteningInstructions) {
		this.flattenFormat = flattenFormat;
		this.flatteningInstructions = flatteningInstructions;
	}

	/**
	 * Every flattener created shares the same instruction array and output format; only the
	 * partition differs.
	 */
	@Override
	public IBeforeAddRecordFlattener create(IStorePartitionView basePartition) {
		return new BeforeAddRecordFlattener(basePartition, this.flatteningInstructions, this.flattenFormat);
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.flattenFormat;
	}
}
