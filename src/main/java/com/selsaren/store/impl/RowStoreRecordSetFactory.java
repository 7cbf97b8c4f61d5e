package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.record.IRecordFormat;

/**
 * Creates {@link RecordArrayList} and {@link MultiVersionRecordArrayList}: the records of each partition
 * are stored line by line.
 */
public class RowStoreRecordSetFactory extends ARecordSetFactory {

	/**
	 * Constructor
	 *
	 * @param recordFormat format of the stored records
	 * @param chunkSize number of rows per chunk
	 * @param allocationSettings allocation settings, may be null
	 */
	public RowStoreRecordSetFactory(IRecordFormat recordFormat, int chunkSize, IAllocationSettings[] allocationSettings) {
		super(recordFormat, chunkSize, allocationSettings);
	}

	/**
	 * The partition id and the epoch are not used: every partition starts with an empty list of
	 * the same format and chunk size.
	 */
	@Override
	public MultiVersionRecordArrayList create(int partitionId, long epoch) {
		// Each partition gets its own list of records, wrapped in a multi-version controller.
		return new MultiVersionRecordArrayList(new RecordArrayList(recordFormat, chunkSize));
	}

}
