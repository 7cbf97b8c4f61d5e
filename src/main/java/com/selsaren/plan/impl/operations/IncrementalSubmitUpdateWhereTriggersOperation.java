package com.selsaren.plan.impl.operations;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.impl.StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.array.TIntArrayList;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Implementation of the {@link ITransactionOperation} dedicated to the registration of in the {@link StorePartitionUpdateWhere} of the partitions of the current store.
 * 
 * The operation determines the list of rows in the previous created and update to evaluates the {@link StorePartitionUpdateWhere}
 * 
 *
 */
public class IncrementalSubmitUpdateWhereTriggersOperation extends ATransactionOperation {
	/** The {@link IUpdateWhereInfo} dedicated to determine and store the values to update */
	protected final IUpdateWhereInfo updateWhereTriggerInfo;

	/** The timer associated to this operation execution. */
	public static final String TIMER_PERFORM = "incr-submitupdatewheretriggers";

	/**
	 * Link the timer to the schema commit.
	 */
	static {
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/**
	 * Default constructor
	 * 
	 * @param store
	 *            the last committed version containing at least one update in at
	 *            least one store of the underlying {@link IMultiVersionDatastoreSchema}
	 */
	public IncrementalSubmitUpdateWhereTriggersOperation(IMultiVersionStore store,
			IUpdateWhereInfo updateWhereTriggerInfo) {
		super(TIMER_PERFORM, store);

		this.updateWhereTriggerInfo = updateWhereTriggerInfo;
	}

	/** {@inheritDoc} */
	@Override
	public void doPerformAsync(CountedCompleter<?> sync) {
		LinkedBlockingDeque<IPair<IStorePartitionTransaction, UpdateWhereExecutionInfo>> transactionAndUpdateWhereInfos = new LinkedBlockingDeque<>();

		// The calling context uses this task as a synchronization point
		sync.addToPendingCount(1);

		// Creates publisher dedicated to push results to the invoking context
		CountedCompleter<Void> recordsCollectorSynch = new CountedCompleter<Void>() {
			/** Serial Version UID */
			private static final long serialVersionUID = 1L;

			@Override
			public void onCompletion(CountedCompleter<?> caller) {
				// Runs only after all collectors are done, so the deque is no longer written to
				// and the update-where units are submitted in one pass.
				for (IPair<IStorePartitionTransaction, UpdateWhereExecutionInfo> transactionAndUpdateWhereInfo : transactionAndUpdateWhereInfos) {
					transactionAndUpdateWhereInfo.getLeft().submitUpdateWhere(transactionAndUpdateWhereInfo.getRight());
				}
				// Matches the pending count added to sync at the start of this method.
				sync.tryComplete();
			}

			@Override
			public void compute() {
				// Nothing to do
			}
		};

		for (int p = 0; p <= store.getMaxPartitionId(); ++p) {
			IMultiVersionStorePartition partition = store.getPartition(p);
			// Partitions without content or without a non-empty impact are skipped, so no
			// collector is created for them.
			if (partition != null && partition.getContent() != null) {
				IStorePartitionTransaction partitionTransaction = partition.getTransaction();
				if (partitionTransaction != null) {
					IStorePartitionUpdate storePartitionUpdate = partitionTransaction.getImpact();
					if (storePartitionUpdate.size() > 0) {
						// One pending count per submitted collector; the synch runs its
						// onCompletion only after every collector task has completed.
						recordsCollectorSynch.addToPendingCount(1);
						partition.getMixedWorkloadPool().getTransactionPool().
								submit(new UpdatedRowsCollectorTask(recordsCollectorSynch,
										partitionTransaction,
										storePartitionUpdate,
										partition.getMixedWorkloadPool().getTransactionPool(),
										transactionAndUpdateWhereInfos));
					}
				}
			}
		}
		// Releases the synch's own initial count; with no partition to collect, onCompletion runs
		// now and the outer sync completes at once.
		recordsCollectorSynch.tryComplete();
	}

	/**
	 * {@link CancellableCountedCompleter} dedicated to publish modified rows to allow for {@link StorePartitionUpdateWhere} triggering.
	 * 
	 *
	 */
	public class UpdatedRowsCollectorTask extends CancellableCountedCompleter<Void> {
		/** The serial Version UID */
		private static final long serialVersionUID = 2303508937579326323L;

		/** The targeted transaction */
		protected final IStorePartitionTransaction transaction;

		/** The update of the partition */
		protected final IStorePartitionUpdate storePartitionUpdate;

		/** The transaction pool of the partition */
		protected final ForkJoinPool transactionPool;

		/** The instance where to publihs results */
		protected final LinkedBlockingDeque<IPair<IStorePartitionTransaction, UpdateWhereExecutionInfo>> resultPublisher;

		/**
		 * Default constructor
		 * 
		 * @param parent
		 *            the parent task to automatically join at the end of the process
		 * @param transaction
		 *            the transaction of the partition
		 * @param storePartitionUpdate
		 *            the update of the partition
		 * @param transactionPool
		 *            the transaction pool of the partition
		 * @param resultPublisher
		 *            the instance where to publish results
		 */
		public UpdatedRowsCollectorTask(CountedCompleter<?> parent,
				IStorePartitionTransaction transaction,
				IStorePartitionUpdate storePartitionUpdate,
				ForkJoinPool transactionPool,
				LinkedBlockingDeque<IPair<IStorePartitionTransaction, UpdateWhereExecutionInfo>> resultPublisher) {
			super(parent);

			this.transaction = transaction;
			this.storePartitionUpdate = storePartitionUpdate;
			this.transactionPool = transactionPool;
			this.resultPublisher = resultPublisher;
		}

		@Override
		protected void afterCompute(Throwable t) {
			tryComplete();
		}

		/**
		 * Collects the added and updated rows of the partition update and publishes them with the transaction
		 */
		@Override
		protected void computeSafely() {
			UpdatesRowsCollectorProcedure updatesRowsCollectorProcedure = new UpdatesRowsCollectorProcedure();
			storePartitionUpdate.execute(updatesRowsCollectorProcedure);

			TIntArrayList newRows = updatesRowsCollectorProcedure.getNewRows();
			if (!newRows.isEmpty()) {
				// Rows are sorted before publishing; a partition with no added or updated rows
				// publishes nothing.
				newRows.sort();

				// Publish the results to the invoking task
				resultPublisher.add(new Pair<IStorePartitionTransaction, UpdateWhereExecutionInfo>(transaction, new UpdateWhereExecutionInfo(updateWhereTriggerInfo, 0, Integer.MAX_VALUE, newRows)));
			}
		}

	}

	/**
	 * {@link IProcedure} dedicated to collect the added and updated rows at the partition level
	 * 
	 *
	 */
	public class UpdatesRowsCollectorProcedure implements IStorePartitionUpdate.IProcedure {
		/** Added and modified rows of the partition */
		protected final TIntArrayList impactedRows = new TIntArrayList();

		public UpdatesRowsCollectorProcedure() {
		}

		/** {@inheritDoc} */
		@Override
		public void recordAdded(int row) {
			impactedRows.add(row);
		}

		/** {@inheritDoc} */
		@Override
		public void recordDeleted(int row) {
			// Not in use
		}

		/** {@inheritDoc} */
		@Override
		public void recordUpdated(int deletedRow, int addedRow) {
			// Only the row added by an update is kept; the deleted row is not evaluated.
			impactedRows.add(addedRow);
		}

		/** {@inheritDoc} */
		@Override
		public void complete() {
			// Not in use
		}

		public TIntArrayList getNewRows() {
			return impactedRows;
		}
	}
}
