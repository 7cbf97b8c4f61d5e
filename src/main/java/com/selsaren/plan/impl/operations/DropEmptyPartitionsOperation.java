package com.selsaren.plan.impl.operations;

import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.util.timing.impl.StopWatch;

import gnu.trove.procedure.TIntProcedure;

import java.util.concurrent.CountedCompleter;

/**
 * {@link ITransactionOperation} dedicated to the removal of the partitions that have been dropped in the last commit and are indeed empty.
 */
public class DropEmptyPartitionsOperation extends ATransactionOperation {
	/** The timer associated to this operation execution. */
	public static final String TIMER_PERFORM = "drop-empty-partitions";

	/**
	 * Link the timer to the schema commit.
	 */
	static {
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/** The procedure to call to drop empty partitions. */
	protected final PartitionDropper dropProcedure;

	/**
	 * Default constructor
	 * 
	 * @param store
	 */
	public DropEmptyPartitionsOperation(IMultiVersionStore store) {
		super(TIMER_PERFORM, store);
		this.dropProcedure = new PartitionDropper();
	}

	/**
	 * Drops the partitions dropped in the last commit that are empty
	 * 
	 * @param sync
	 *            not in use
	 */
	@Override
	protected void doPerformAsync(CountedCompleter<?> sync) {
		// Process each dropped partition
		store.getBase().getDroppedPartitions().forEachKey(dropProcedure);
	}

	/**
	 * The procedure to drop the empty partitions.
	 *
	 */
	protected void dropIfEmpty(int partitionId) {
		IMultiVersionStorePartition partition = store.getPartition(partitionId);
		// The id may no longer map to a partition, in which case there is nothing to drop.
		if (partition == null) {
			return;
		}

		IStorePartitionTransaction transaction = partition.getTransaction();
		// Check if the partition transaction is empty and has no incoming reference
		if ((transaction == null || transaction.isEmpty()) &&
				partition.getIncomingReferences().getConcreteReferences().isEmpty()) {
			// The partition is removed from the base store before the partition itself is dropped.
			store.getBase().dropPartition(partition);
			partition.drop();
		}
	}

	/**
	 * Procedure dedicated to process an array of dropped partition identifiers removing all partitions without transaction
	 * or with empty transaction, and without incoming reference.
	 * 
	 *
	 */
	protected class PartitionDropper implements TIntProcedure {
		/** {@inheritDoc} */
		@Override
		public boolean execute(int droppedPartitionId) {
			dropIfEmpty(droppedPartitionId);
			// Returning true keeps the iteration going over every dropped partition id.
			return true;
		}
	}

}
