package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work unit reverting the records of a store partition, and through them its indexes, to those of an
 * earlier version.
 */
public class StorePartitionRevertToVersionUnit implements IStorePartitionWorkUnit {

	/** The records to revert to, null until the unit consumes them */
	protected Optional target;

	/** Set to true as soon as the unit is handed over for flushing */
	protected final AtomicBoolean readyForFlush = new AtomicBoolean(false);

	@Override
	public boolean isEmpty() {
		// Optional.empty() is not null, so a unit holding an empty target is not empty.
		return target == null;
	}

	@Override
	public int getImpactSize() {
		// The number of records changed by a revert is only known once it has run
		throw new UnsupportedOperationException("This should not be called, we have no fixed impact size.");
	}

	@Override
	public boolean consume(Object data, WorkType type) {
		// A single revert per unit, accepted only before the unit is flushed
		if (!readyForFlush.get() && type == WorkType.RevertToVersion && target == null) {
			// The data must be this class's Optional, not java.util.Optional, or the cast throws.
			target = (Optional) data;
			return true;
		}
		return false;
	}

	/**
	 * run() reads target without a null check, so it expects a consumed target. A null version
	 * empties the partition.
	 */
	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate impact) {
		// The records add and delete rows through the partition transaction, which updates the
		// indexes and the impact of the partition
		transaction.getRecords().revertToVersion(target.get(), transaction);
	}

	@Override
	public void onWorkerException(Throwable error) {
	}

	@Override
	public IStorePartitionWorkUnit forFlush() {
		// Only the first call hands the unit over; later calls return null.
		if (readyForFlush.compareAndSet(false, true)) {
			return this;
		} else {
			return null;
		}
	}

	/**
	 * The records version to revert to, possibly none: a partition that did not exist in the target
	 * version is emptied.
	 */
	public static final class Optional {

		/** The empty target */
		protected static final Optional EMPTY = new Optional(null);

		/** The target records, null to empty the partition */
		protected final IRecordSetVersion version;

		/**
		 * @param version the target records
		 */
		protected Optional(IRecordSetVersion version) {
			this.version = version;
		}

		/**
		 * @return the target emptying the partition
		 */
		public static Optional empty() {
			return EMPTY;
		}

		/**
		 * @param version the target records
		 * @return the target reverting to the given records
		 */
		public static Optional of(IRecordSetVersion version) {
			// of(null) has the same effect as empty() but returns a new instance.
			return new Optional(version);
		}

		/**
		 * @return the target records, null to empty the partition
		 */
		public IRecordSetVersion get() {
			return version;
		}
	}

}
