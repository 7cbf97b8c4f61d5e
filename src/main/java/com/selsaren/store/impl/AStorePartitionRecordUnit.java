/*
 * Collects records of one work type into a fixed-size RecordBatch for a partition work unit.
 * consume accepts only matching records and reports whether there is still room. forFlush seals
 * the batch and waits for writers before handing the unit over.
 */
package com.selsaren.store.impl;

import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.record.IRecordReader;

public abstract class AStorePartitionRecordUnit implements IStorePartitionWorkUnit {
	protected final RecordBatch records;
	protected final IStorePartitionWorkUnit.WorkType type;

	public AStorePartitionRecordUnit(WorkType type, int batchSize) {
		records = new RecordBatch(batchSize);
		this.type = type;
	}

	@Override
	public boolean consume(Object record, WorkType type) {
		if (this.type == type) {
			assert record != null;
			// With batchSize 4, positions 0 to 3 store their record and return true. A fifth call
			// gets position 4, stores nothing and returns false.
			return records.add((IRecordReader) record) < records.batchSize;
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return records.isEmpty();
	}

	@Override
	public int getImpactSize() {
		// The impact counts published records, not reserved ones.
		return records.getLength();
	}

	@Override
	public void onWorkerException(Throwable t) {
	}

	@Override
	public IStorePartitionWorkUnit forFlush() {
		return forFlush(this, records);
	}
	protected static IStorePartitionWorkUnit forFlush(IStorePartitionWorkUnit unit, Batch<?> batch) {
		// readOnly returns true when an earlier call has already sealed the batch, so only the
		// first caller receives the unit.
		if (batch.readOnly()) {
			// The batch was already made read-only
			return null;
		}
		// Wait until every reserved entry has been published
		batch.visibilityBarrier();

		// The unit is returned only after every reserved slot has been published.
		return unit;
	}

	public static final class RecordBatch extends Batch<IRecordReader> {
		public RecordBatch(int size) {
			// The backing array has exactly size slots, matching the batch capacity.
			super(size, new IRecordReader[size]);
		}
	}

}
