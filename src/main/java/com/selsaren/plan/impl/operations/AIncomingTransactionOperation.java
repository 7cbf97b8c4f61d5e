package com.selsaren.plan.impl.operations;

import com.selsaren.index.impl.Bits;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.APartitionUpdateConsumer;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IIncomingReferenceHolder;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.util.impl.AAsyncConsumer;
import com.selsaren.util.impl.ForkJoinTaskUtils;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;

/**
 * The abstract super type of the {@link ITransactionOperation} triggered by the references of the committed branch.
 * Indeed when a branch is committed, it can impact the owner partitions of said references and thus the owner stores
 * with known and registered references to the current store. So in order to prepare the store manager state to
 * accommodate those impact, the references of the current store can notify the owner of their own impact.
 * 
 * @param <C>
 *            type of {@link AAsyncConsumer} dedicated to be called to process those update
 */
public abstract class AIncomingTransactionOperation<C extends AAsyncConsumer<?>> extends ATransactionOperation {

	/** The schema containing the target store */
	protected final IMultiVersionDatastoreSchema schema;

	/** {@inheritDoc} */
	public AIncomingTransactionOperation(String name,
			IMultiVersionDatastoreSchema schema,
			IMultiVersionStore initialStore) {
		super(name, initialStore);
		this.schema = schema;
	}

	/**
	 * Perform the operation in a synchronous fashion; its unnecessary to wait for completion
	 * 
	 * @param sync
	 *            not in use
	 */
	@Override
	public void doPerformAsync(CountedCompleter<?> sync) {
		// Runs perform on the calling thread, which blocks until the whole process is done, so the
		// given sync never needs an extra pending count.
		perform();
	}

	/**
	 * Notifies the owner partitions of the references targeting the current store of the impact of the committed
	 * transaction, and waits for the whole process to complete.
	 */
	protected void perform() {
		// Gets the committed store
		IMultiVersionStore targetStore = store;

		// For each partition of the wrapped store, process each of its incoming reference and notify corresponding
		// partitions of the references owner stores.
		TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions =
				targetStore.getBase().getDroppedPartitions();
		// Only stores holding a reference to this store matter; with no incoming edge there is
		// nothing to notify, so the method returns before any task or consumer is created.
		Map<String, Collection<IMultiVersionReference>> edgeTo =
				schema.getStoreGraph().getEdgesTo(targetStore.getMetadata().getName());
		if (edgeTo.isEmpty()) {
			return;
		}

		// Enter the synchronization process to complete asynchronously
		ForkJoinTaskUtils.Sync sync = new ForkJoinTaskUtils.Sync(0);

		// Map containing all partition consumers by owner store and owner partition
		TLongObjectMap<C> consumers = new TLongObjectHashMap<>();

		// Keep the required task to assess the faults once completed
		List<ForkJoinTask<?>> tasks = new LinkedList<>();

		// Partition identifiers can have gaps, so every id up to and including the max is probed
		// and the null ones are skipped.
		for (int partitionId = 0; partitionId < targetStore.getMaxPartitionId() + 1; partitionId++) {
			IMultiVersionStorePartition targetPartition = targetStore.getPartition(partitionId);
			if (targetPartition != null) {
				IIncomingReferenceHolder holder = targetPartition.getIncomingReferences();
				// Effectively final copy of the loop variable so the anonymous procedure below can
				// capture it.
				int targetPartitionId = partitionId;
				for (IMultiVersionReference reference : holder.getReferences()) {
					holder.getConcreteReferences(reference).forEachEntry(new TIntObjectProcedure<IMultiVersionConcreteReference>() {
						@Override
						public boolean execute(int ownerPartitionId, IMultiVersionConcreteReference ref) {
							// Gets the impact of the reference
							IConcreteReferenceTransaction refTransaction = ref.getOrCreateTransaction();

							// Gets the consumer for the given owner partition
							C consumer = getOrCreateConsumer(consumers, sync,
									refTransaction.getOwnerPartition());

							// The dropped partition is looked up by the target partition id, not
							// the owner one; it stays null when that target partition was not
							// dropped in this commit.
							IPair<List<int[]>, IMultiVersionStorePartition> pair = droppedPartitions.get(targetPartitionId);
							IMultiVersionStorePartition droppedPartition = pair == null ?
									null :
									pair.getRight();
							// Create the reference processing procedure
							ForkJoinTask<?> task = createTask(targetPartition, refTransaction, consumer, droppedPartition);

							// Notifies the consumer of the impact
							ref.getTargetPartition().getMixedWorkloadPool().getTransactionPool().submit(task);
							// Each task is kept so the joinAll below can wait for all of them and
							// surface their failures.
							tasks.add(task);
							// Returning true keeps the iteration going over every owner partition
							// of the reference.
							return true;
						}
					});
				}
			}
		}

		// Wait for the incoming reference processing
		QfsConcurrency.joinAll(tasks);
		// Releases the initial zero pending count; the sync then completes only once every
		// consumer registered in getOrCreateConsumer has completed.
		sync.tryComplete();

		// Completes collector for each partition
		for (C consumer : consumers.valueCollection()) {
			// Consumers are completed only after every reference task has been joined, so no task
			// can still feed a consumer that is already completing.
			consumer.complete();
		}

		// Wait for the collectors to complete their task
		sync.join();
	}

	/**
	 * Creates a task to process an incoming reference
	 * 
	 * @param targetPartition
	 *            the partition of the target store
	 * @param reference
	 *            the reference to process
	 * @param consumer
	 *            the dedicated consumer for the target partition owner
	 * @param droppedPartition
	 *            may be null
	 * @return the task processing the incoming reference
	 */
	protected abstract ForkJoinTask<?> createTask(IMultiVersionStorePartition targetPartition,
			IConcreteReferenceTransaction reference,
			C consumer,
			IMultiVersionStorePartition droppedPartition);

	/**
	 * The recursive procedure iterating the identifiers of the partition impacted by an incoming reference impact
	 * modifying accordingly the corresponding impact of the partitions of the owner store based on the reference
	 * dictionary and rules.
	 * 
	 *
	 */
	protected static abstract class AIncomingProcedure<C extends APartitionUpdateConsumer<?>> extends RecursiveAction {
		/** Serial VersionUID */
		private static final long serialVersionUID = 7453962142735813666L;

		/** The transaction of the incoming reference records */
		protected final IRecordSetTransaction targetPartitionRecordSetTransaction;

		/** The target partition */
		protected final IMultiVersionStorePartition targetPartition;

		/** The targeting reference */
		protected final IConcreteReferenceTransaction reference;

		/** DO NOT INLINE : Stores the partition update consumer intended to collect the ripple process output */
		protected final C consumer;

		/**
		 * Default constructor
		 * 
		 * @param targetPartition
		 *            the target partition
		 * @param concreteReference
		 * @param consumer
		 */
		public AIncomingProcedure(
				IMultiVersionStorePartition targetPartition,
				IConcreteReferenceTransaction concreteReference,
				C consumer) {
			this.targetPartition = targetPartition;
			// The record set transaction is fetched or created eagerly, in the constructor, before
			// the task is forked.
			this.targetPartitionRecordSetTransaction = targetPartition.getContent().getRecords().getOrCreateTransaction();
			this.reference = concreteReference;
			this.consumer = consumer;
		}
	}

	/**
	 * Gets the consumer dedicated to the owner partition of the given transaction, creating and registering it if
	 * needed.
	 * 
	 * @param consumers
	 *            the consumers by owner store and owner partition
	 * @param completer
	 *            the synchronization point of the created consumers
	 * @param ownerTransaction
	 *            the view of the owner partition
	 * @return the consumer of the owner partition
	 */
	protected C getOrCreateConsumer(TLongObjectMap<C> consumers,
			CountedCompleter<?> completer,
			IStorePartitionView ownerTransaction) {
		IMultiVersionStore store = ownerTransaction.getStore();
		IMultiVersionStorePartition ownerPartition = store.getPartition(ownerTransaction.getPartitionId());
		// Store id and partition id are packed into one long key, so one consumer exists per owner
		// store and owner partition pair, even across stores that share partition ids.
		long id = Bits.pack(store.getMetadata().getId(), ownerPartition.getPartitionId());
		C consumer = consumers.get(id);
		if (null == consumer) {
			consumer = createConsummer(completer, ownerPartition.getTransaction().getImpact());
			// Each new consumer adds one pending count to the completer, matched by the consumer's
			// own completion; the sync join in perform waits for all of them.
			completer.addToPendingCount(1);
			consumers.put(id, consumer);
		}
		return consumer;
	}

	/**
	 * Creates the consumer processing the impact of an owner partition
	 * 
	 * @param completer
	 *            the synchronization point to notify on completion
	 * @param update
	 *            the impact of the owner partition transaction
	 * @return the new consumer
	 */
	protected abstract C createConsummer(CountedCompleter<?> completer, IStorePartitionUpdate update);
}
