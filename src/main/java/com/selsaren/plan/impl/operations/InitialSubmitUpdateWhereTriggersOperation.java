package com.selsaren.plan.impl.operations;

import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.impl.StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Implementation of the {@link ITransactionOperation} dedicated to the registration of in the {@link StorePartitionUpdateWhere} of the partitions of the current store.
 * 
 * The operation creates {@link UpdateWhereExecutionInfo} which refer to all the rows of each partitions
 *
 */
public class InitialSubmitUpdateWhereTriggersOperation extends ATransactionOperation {
	/** The {@link IUpdateWhereInfo} dedicated to determine and store the values to update */
	protected final IUpdateWhereInfo updateWhereTriggerInfo;

	/** The timer associated to this operation execution. */
	public static final String TIMER_PUBLISH =  "init-submitupdatewheretriggers";

	/**
	 * Link the timer to the schema commit.
	 */
	static {
		StopWatch.get().setChild(TIMER_PUBLISH, "schema-commit");
	}

	/**
	 * Default constructor
	 * 
	 * @param baseStore
	 *            the last committed version containing at least one update in at
	 *            least one store of the underlying {@link IMultiVersionDatastoreSchema}
	 */
	public InitialSubmitUpdateWhereTriggersOperation(IMultiVersionStore baseStore, IUpdateWhereInfo updateWhereTriggerInfo) {
		super(TIMER_PUBLISH, baseStore);

		this.updateWhereTriggerInfo = updateWhereTriggerInfo;
	}

	/** {@inheritDoc} */
	@Override
	public void doPerformAsync(CountedCompleter<?> sync) {
		for (int p = 0; p <= store.getMaxPartitionId(); ++p) {
			IMultiVersionStorePartition partition = store.getPartition(p);
			if (partition != null && partition.getContent() != null) {
				IStorePartitionTransaction partitionTransaction = partition.getTransaction();
				// Partitions whose transaction has no records are skipped.
				if (partitionTransaction != null && !partitionTransaction.getRecords().isEmpty()) {
					// A null row list with a range from 0 to the base record count evaluates every
					// row of the partition.
					partitionTransaction.submitUpdateWhere(new UpdateWhereExecutionInfo(
							updateWhereTriggerInfo,
							0,
							partition.getContent().getRecords().getBase().size(),
							null));
				}
			}
		}
	}
}
