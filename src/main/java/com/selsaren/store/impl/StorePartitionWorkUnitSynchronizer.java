package com.selsaren.store.impl;

import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordReader;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class to perform updates on an {@link IStorePartition partition}.
 */
public class StorePartitionWorkUnitSynchronizer {
	/**
	 * Holds the unit currently accepting work; replaced by CAS whenever it reports it cannot take
	 * more, so each unit is handed out for flushing at most once.
	 */
	protected final AtomicReference<IStorePartitionWorkUnit> workUnit;
	protected final int batchSize;

	/**
	 * Creates a new {@link StorePartitionWorkUnitSynchronizer}
	 * @param workUnitSize the capacity of the created work units
	 */
	public StorePartitionWorkUnitSynchronizer(int workUnitSize) {
		this.batchSize = workUnitSize;

		// The initial unit is an Add unit; a first call of another type falls through to creating
		// a unit of its own type on the first consume.
		this.workUnit = new AtomicReference<>(createUnit(workUnitSize, IStorePartitionWorkUnit.WorkType.Add));
	}

	/**
	 * @param record the record to add
	 */
	public IStorePartitionWorkUnit add(final IRecordReader record) {
		return consume(record, IStorePartitionWorkUnit.WorkType.Add);
	}

	/**
	 * @param record the record to remove
	 */
	public IStorePartitionWorkUnit remove(final IRecordReader record) {
		return consume(record, IStorePartitionWorkUnit.WorkType.Remove);
	}

	/**
	 * @param query compiled query for deletion
	 */
	public IStorePartitionWorkUnit removeWhere(final ICompiledQuery query) {
		return consume(query, IStorePartitionWorkUnit.WorkType.RemoveWhere);
	}
	
	/**
	 * @param updateWhereExecutionInfo update where info container
	 */
	public IStorePartitionWorkUnit updateWhere(final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		return consume(updateWhereExecutionInfo, IStorePartitionWorkUnit.WorkType.UpdateWhere);
	}

	/**
	 * @param targetVersion the version to revert to, may be null
	 */
	public IStorePartitionWorkUnit revertToVersion(final IStorePartitionVersion targetVersion) {
		return consume(
				targetVersion == null ? StorePartitionRevertToVersionUnit.Optional.empty() : StorePartitionRevertToVersionUnit.Optional.of(targetVersion.getRecords()),
				IStorePartitionWorkUnit.WorkType.RevertToVersion
		);
	}

	public IStorePartitionWorkUnit notifies(final CountedCompleter<?> completer) {
		assert completer != null;
		return consume(completer, IStorePartitionWorkUnit.WorkType.Notifies);
	}

	/**
	 * Returns null when the work was absorbed by the published unit, otherwise the replaced unit,
	 * which the caller must flush since it is no longer reachable here.
	 */
	protected IStorePartitionWorkUnit consume(final Object data, final IStorePartitionWorkUnit.WorkType workType) {
		// The protocol consists to CAS the volatile reference until the unit is found.
		// Should be mainly lock-free, only spinning when a unit runs out of capacity.

		// Protocol:
		// 1) Check current posted unit is available:
		//    - If yes -> post the work to current posted unit
		//    - If no -> create a new unit, try and publish it (else proceed to 2)
		// 2) If publishing the new unit fails once, then try the latest current unit a second time:
		//    - If yes -> post work
		//    - If no -> spin until the new unit is published
		IStorePartitionWorkUnit currentUnit = this.workUnit.get();

		if (currentUnit.consume(data, workType)) {
			return null;
		}

		// The new unit is sized by batchSize and typed after the incoming work, so switching work
		// types always forces a new unit even when the current one has room.
		final IStorePartitionWorkUnit newUnitCandidate = createUnit(batchSize, workType);
		// Consume before publishing so that the new unit is never published empty.
		newUnitCandidate.consume(data, workType);

		// First atomic publication: from the current unit to the new unit.
		if (this.workUnit.compareAndSet(currentUnit, newUnitCandidate)) {
			// Only the thread whose CAS succeeds gets the old unit back, so each replaced unit
			// reaches exactly one caller for flushing.
			return currentUnit.forFlush();
		}

		// Another thread has replaced the unit in between.
		// Retrieve the latest available value for the current unit ...
		currentUnit = this.workUnit.get();

		// ... and retry in the unlikely event it still has room.
		if (currentUnit.consume(data, workType)) {
			return null;
		}

		// From the current unit to the new unit.
		for (;;) {
			// Whatever unit is current at this point is replaced by the candidate even if it still
			// has room, and is returned for flushing with its pending work.
			currentUnit = this.workUnit.get();// weakly consistent

			if (this.workUnit.compareAndSet(currentUnit, newUnitCandidate)) {
				return currentUnit.forFlush();
			}
		}
	}

	/**
	 * Returns the current unit prepared for flushing without replacing it in the reference.
	 */
	public IStorePartitionWorkUnit renew() {

		final IStorePartitionWorkUnit unit = this.workUnit.get();
		return unit.forFlush();
	}

	protected IStorePartitionWorkUnit createUnit(final int batchSize, final IStorePartitionWorkUnit.WorkType type) {

		switch (type) {
		case Add:
			return new StorePartitionRecordAddUnit(batchSize);
		case Remove:
			return new StorePartitionRecordRemoveUnit(batchSize);
		case RemoveWhere:
			return new StorePartitionRemoveWhereUnit(batchSize);
		case UpdateWhere:
			return new StorePartitionUpdateWhereUnit();
		case RevertToVersion:
			return new StorePartitionRevertToVersionUnit();
		case Notifies:
			return new StorePartitionNotifyingUnit();
		}

		// Reached only for a work type not listed in the switch; with assertions disabled this
		// returns null.
		assert false;
		return null;
	}

}
