package com.selsaren.plan.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IMultiVersionStorePartition;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * {@link IStorePartitionUpdate} of a partition transaction that merges the successive changes made to
 * the same row, so that it holds the net impact of the transaction with respect to the last committed
 * version of the partition:
 * <ul>
 * <li>a row added then deleted within the transaction disappears,</li>
 * <li>a row added then updated stays an addition of the new row,</li>
 * <li>a committed row updated several times is one update from the committed row to the last one,</li>
 * <li>a committed row updated then deleted is a deletion of the committed row.</li>
 * </ul>
 * A row "updated" onto itself (the owner rows of a reference whose target records changed) is kept apart,
 * unless the row is already added or updated.
 * <p>
 * Updates are received as (old row, new row), as the partition transaction reports them.
 */
public class MergingStorePartitionUpdate implements IStorePartitionUpdate {

	/** The partition this update applies to */
	protected final IMultiVersionStorePartition partition;

	/** Rows added by the transaction */
	protected final TIntSet added = new TIntHashSet();

	/** Committed rows removed by the transaction */
	protected final TIntSet removed = new TIntHashSet();

	/** Updates: new row to the committed row it replaces */
	protected final TIntIntMap update = new TIntIntHashMap();

	/** Committed rows left in place but impacted through the records they reference */
	protected final TIntSet updatedByTarget = new TIntHashSet();

	/**
	 * Constructor.
	 *
	 * @param partition the partition impacted by this update
	 */
	public MergingStorePartitionUpdate(IMultiVersionStorePartition partition) {
		this.partition = partition;
	}

	@Override
	public IMultiVersionStorePartition getPartition() {
		return this.partition;
	}

	@Override
	public synchronized void recordAdded(int row) {
		this.added.add(row);
	}

	@Override
	public synchronized void recordDeleted(int oldRow) {
		// The first matching state decides what the deleted row was: added in this transaction,
		// the new row of an update, or a committed row.
		if (this.added.remove(oldRow)) {
			// Added then deleted within the transaction: no impact left
			return;
		}
		if (this.update.containsKey(oldRow)) {
			// The committed row that was updated into this row is the one deleted
			this.removed.add(this.update.remove(oldRow));
		} else {
			// A committed row deleted after an in-place update is reported only as a deletion.
			this.updatedByTarget.remove(oldRow);
			this.removed.add(oldRow);
		}
	}

	@Override
	public synchronized void recordUpdated(int oldRow, int newRow) {
		if (oldRow == newRow) {
			// In place update: only noted if the row is not already published as added or updated
			if (!this.added.contains(newRow) && !this.update.containsKey(newRow)) {
				this.updatedByTarget.add(newRow);
			}
		} else if (this.added.remove(oldRow)) {
			// An added row that moves stays an addition, now of the new row. Adding 7 and then
			// updating 7 to 9 leaves added {9}.
			this.added.add(newRow);
		} else if (this.update.containsKey(oldRow)) {
			// The chain keeps its committed origin. Updates 5 to 8, then 8 to 9, leave the single
			// entry 9 to 5.
			this.update.put(newRow, this.update.remove(oldRow));
		} else {
			// The committed row is now replaced, so an earlier in-place note for it is dropped.
			this.updatedByTarget.remove(oldRow);
			this.update.put(newRow, oldRow);
		}
	}

	@Override
	public synchronized void execute(IProcedure process) {
		// Reported in the order additions, deletions, updates and in-place updates, then complete.
		// Within each set, the order is the set's iteration order.
		for (TIntIterator it = this.added.iterator(); it.hasNext();) {
			process.recordAdded(it.next());
		}
		for (TIntIterator it = this.removed.iterator(); it.hasNext();) {
			process.recordDeleted(it.next());
		}
		for (TIntIntIterator it = this.update.iterator(); it.hasNext();) {
			it.advance();
			// The map goes from the new row to the committed row, so the value is passed as the
			// old row and the key as the new one.
			process.recordUpdated(it.value(), it.key());
		}
		for (TIntIterator it = this.updatedByTarget.iterator(); it.hasNext();) {
			final int row = it.next();
			process.recordUpdated(row, row);
		}
		process.complete();
	}

	@Override
	public synchronized int size() {
		// Each net change counts once. A row added then deleted counts 0.
		return this.added.size() + this.removed.size() + this.update.size() + this.updatedByTarget.size();
	}

	/**
	 * Returns the rows added by the transaction.
	 *
	 * @return the rows added by the transaction
	 */
	public TIntCollection getAdded() {
		// The live set is returned, so later record calls change what the caller holds.
		return this.added;
	}

	/**
	 * Returns the committed rows removed by the transaction.
	 *
	 * @return the committed rows removed by the transaction
	 */
	public TIntCollection getRemoved() {
		return this.removed;
	}

	/**
	 * Returns the updates of the transaction, from each new row to the committed row it replaces.
	 *
	 * @return the updates of the transaction
	 */
	public TIntIntMap getUpdate() {
		return this.update;
	}

	/**
	 * Returns the rows updated in place because of a change of the records they reference.
	 *
	 * @return the rows updated in place
	 */
	public TIntCollection getUpdatedByTarget() {
		return this.updatedByTarget;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [partition=" + this.partition + ", added=" + this.added.size() + ", removed=" + this.removed.size()
				+ ", updated=" + this.update.size() + ", updatedByTarget=" + this.updatedByTarget.size() + "]";
	}

}
