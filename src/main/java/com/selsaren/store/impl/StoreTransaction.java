/*
 * Routes store-level transaction work to the per-partition transactions of a StoreBase. Single
 * records and deletions go to the partition chosen by the store's partitioning, while
 * delete-where, update-where, revert, flush and commit preparation fan out over partitions.
 * Partition commits run in prepareCommit, and commit only logs. When the store declares
 * insertion-time update-where triggers, each incoming block is first made writable, then rewritten
 * by every trigger on the records matching its condition, and only then submitted. Lists of
 * trigger executors are borrowed from a pool because each executor keeps per-partition flatteners
 * and rebinds its dictionary wrappers while it runs.
 */
package com.selsaren.store.impl;

import com.selsaren.fwk.recycling.impl.AResourcePool;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.arrays.DictionaryProxyReadableArray;
import com.selsaren.store.impl.arrays.DictionaryProxyWritableBlock;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableByteRecordBlock;
import com.selsaren.store.record.flatten.IBeforeAddRecordFlattener;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.record.impl.AppendOnlyRecordBlock;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.types.IFactory;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Transaction on a store, dispatching its operations to the transactions of the store partitions.
 */
public class StoreTransaction implements IStoreTransaction {

	private static final Logger logger = MessagesDatastore.getLogger(StoreTransaction.class);
	/**
	 * Store this transaction operates on
	 */
	protected final StoreBase base;

	/**
	 * Captured once in the constructor from the store's trigger list; it decides whether
	 * applyTriggers runs and whether the pool below is built.
	 */
	protected final boolean hasInsertionTimeUpdateWhere;

	/**
	 * Null when the store has no insertion-time triggers; it is only reached through
	 * applyTriggers, which runs only when hasInsertionTimeUpdateWhere is true.
	 */
	protected final InsertionTimeUpdateWhereTriggerExecutionPool insertionTimeTriggerExecutions;

	protected final List<Exception> supressedWarnings = Collections.synchronizedList(new ArrayList<>());


	public StoreTransaction(StoreBase base) {
		this.base = base;
		this.hasInsertionTimeUpdateWhere = !base.getInsertionTimeUpdateWhere().isEmpty();
		this.insertionTimeTriggerExecutions = hasInsertionTimeUpdateWhere ? new InsertionTimeUpdateWhereTriggerExecutionPool(Integer.MAX_VALUE) : null;
	}

	@Override
	public IStoreMetadata getMetadata() {
		return base.getMetadata();
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty unconditionally, without looking at any partition.
		return false;
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Submits one commit action per partition under the given completer; prepareCommit below
		// runs the same action synchronously.
		base.submitForEachPartition(sync, new MultiVersionStore.CommitPartitionAction(epoch));
	}

	@Override
	public void prepareCommit(IEpoch epoch) {
		base.doForEachPartition(new MultiVersionStore.CommitPartitionAction(epoch));
	}

	@Override
	public void commit(IEpoch epoch) {

		// Partitions are committed in prepareCommit; only logging here
		logger.log(Level.FINEST, "Committing epoch " + epoch + " in store " + getMetadata().getName() + ".");
	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Ignores the completer and runs inline, since commit only logs.
		commit(epoch);
	}

	@Override
	public void rollback() {
		logger.log(Level.FINEST, "Rollback in store " + getMetadata().getName() + ".");
		// Pending drop operations are rolled back before any partition.
		base.rollbackDropOperation();
		// Keeps going after a failure so every existing partition gets a rollback attempt; only
		// the last RuntimeException caught is rethrown.
		RuntimeException last = null;
		final int maxPartitionId = base.maxPartitionId;
		for (int p = 0; p <= maxPartitionId; p++) {
			// Partition slots up to maxPartitionId may be null and are skipped.
			final IMultiVersionStorePartition partition = base.partitions[p];
			if (partition != null) {
				try {
					partition.rollback();
				} catch (final RuntimeException e) {
					last = e;
				}
			}
		}
		if (last != null) {
			throw last;
		}
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		rollback();
	}

	@Override
	public int getMaxPartitionId() {
		return base.getMaxPartitionId();
	}

	@Override
	public int getPartitionCount() {
		return base.getPartitionCount();
	}

	@Override
	public List<? extends IReference<IStoreTransaction>> getReferences() {
		throw new UnsupportedOperationException("StoreTransaction does not expose its references");
	}

	@Override
	public IStorePartitionTransaction getPartition(int partitionId) {
		final IMultiVersionStorePartition partition = base.getPartition(partitionId);
		// Looks up without creating, so an absent partition yields null; getOrCreatePartition
		// below creates it instead.
		return partition != null ? partition.getOrCreateTransaction() : null;
	}

	protected IStorePartitionTransaction getOrCreatePartition(IRecordReader record) {
		// The partition id comes from the record's own fields, so a record with a new partitioning
		// value creates its partition.
		final int partitionId = getMetadata().getPartitioning().getPartitionId(record);
		return base.getOrCreatePartition(partitionId).getOrCreateTransaction();
	}

	@Override
	public void flushStore(CountedCompleter<?> completer) {
		base.submitForEachPartition(completer, MultiVersionStore.FLUSH_PARTITION_ACTION_NON_BLOCKING);
	}

	@Override
	public void submitRecord(IRecordReader record) {
		getOrCreatePartition(record).submitRecord(record);
	}

	@Override
	public IByteRecordBlock applyInsertionTimeTriggersThenSubmit(IByteRecordBlock records) {
		// The returned block is the one actually submitted: the input itself, or a rewritten copy
		// when triggers exist and the input is not writable.
		IByteRecordBlock toAdds = hasInsertionTimeUpdateWhere ? applyTriggers(records) : records;

		for (IRecordReader record : toAdds) {
			submitRecord(record);
		}

		return toAdds;
	}

	protected IByteRecordBlock applyTriggers(IByteRecordBlock records) {
		final List<InsertionTimeUpdateWhereExecution> insertionTimeTriggers = insertionTimeTriggerExecutions.acquire();

		final IWritableByteRecordBlock block;
		// Writable input is rewritten in place, so the caller's block is changed; any other block
		// is copied record by record into an append-only block sized to the input.
		if (records instanceof IWritableByteRecordBlock) {
			block = (IWritableByteRecordBlock) records;
		} else {
			final AppendOnlyRecordBlock appendableBlock = new AppendOnlyRecordBlock(records.size(), records.getRecordFormat());
			for (IByteRecord record : records) {
				appendableBlock.append(record);
			}
			block = appendableBlock;
		}

		// Triggers run in list order on the same block, so each trigger sees the values written by
		// the ones before it.
		for (InsertionTimeUpdateWhereExecution trigger : insertionTimeTriggers) {
			trigger.applyTrigger(block);
		}

		insertionTimeTriggerExecutions.release(insertionTimeTriggers);
		return block;
	}

	@Override
	public boolean submitRecordNonBlocking(IRecordReader record) {
		return getOrCreatePartition(record).submitRecordNonBlocking(record);
	}

	@Override
	public void submitDeletion(IRecordReader key) {

		final IPartitioning partitioning = getMetadata().getPartitioning();
		final int partitionId = partitioning.getPartitionId(key);
		final IMultiVersionStorePartition partition = base.getPartition(partitionId);

		// Deleting a key whose partition does not exist does not create that partition; a key
		// buffer is built from the key fields and handed to the unknown-key handler.
		if (partition == null) {

			final int[] keyFields = getMetadata().getStoreFormat().getKeyFields();
			final int[] unknownKey = MultiVersionCompositePrimaryRecordIndex.createBuffer(key, keyFields);
			StorePartitionTransaction.onRemoveUnknownKey(base, unknownKey, getMetadata(), getDictionaryProvider(), keyFields, partitionId);
		} else {

			partition.getOrCreateTransaction().submitDeletion(key);
		}
	}

	@Override
	public void submitDeleteWhere(ICompiledQuery cq) {

		final StoreBase base = this.base;
		// The query's partition selector narrows the store's partition ids, evaluated without
		// parameters; returning true keeps forEach visiting every selected id.
		cq.getPartitionSelector().getPartitionsToRunOn(StoreUtils.getPartitionIds(base), ICompiledQuery.WITHOUT_PARAMETER).forEach(new TIntProcedure() {
			@Override
			public boolean execute(int partitionId) {
				base.getPartition(partitionId).getOrCreateTransaction().submitDeleteWhere(cq);
				return true;
			}
		});
	}

	@Override
	public void submitUpdateWhere(UpdateWhereInfo updateWhereInfo) {

		// All partition transactions and their base record counts are gathered first, so every
		// size is read before any partition receives the update.
		final Collection<IPair<IStorePartitionTransaction, Integer>> partitionsTransactionsAndInitialSize = new ArrayList<>();
		for (int partitionIndex = 0; partitionIndex <= base.getMaxPartitionId(); partitionIndex++) {
			final IMultiVersionStorePartition partition = base.getPartition(partitionIndex);
			if (partition != null) {
				partitionsTransactionsAndInitialSize.add(new Pair<IStorePartitionTransaction, Integer>(partition.getOrCreateTransaction(),
						partition.getContent().getRecords().getBase().size()));
			}
		}

		for (IPair<IStorePartitionTransaction, Integer> partitionTransactionAndInitialSize : partitionsTransactionsAndInitialSize) {
			// Each partition gets the same update info with 0 and the record count captured above,
			// plus a null last argument.
			partitionTransactionAndInitialSize.getLeft().submitUpdateWhere(
					new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(updateWhereInfo, 0, partitionTransactionAndInitialSize.getRight(), null));
		}
	}

	@Override
	public void submitRevertToVersion(IStoreVersion targetVersion) {
		// Runs synchronously over the partitions; each one reverts to its own partition version,
		// looked up by id in the target store version.
		base.doForEachPartition(new StoreBase.IPartitionAction() {
			@Override
			public void run(CountedCompleter<?> completer, IMultiVersionStorePartition target) {
				final IStorePartitionVersion storePartitionTargetVersion = targetVersion.getPartition(target.getPartitionId());
				target.getOrCreateTransaction().submitRevertToVersion(storePartitionTargetVersion);
			}
		});
	}

	@Override
	public void dropPartitions(TIntCollection partitionsToDrop, TIntIntMap valuesByField) {
		// Each listed partition is dropped in turn with the same field values map.
		partitionsToDrop.forEach(new TIntProcedure() {

			@Override
			public boolean execute(int partitionId) {
				base.dropPartition(partitionId, valuesByField);
				return true;
			}
		});
	}

	@Override
	public Records.IDictionaryProvider getDictionaryProvider() {
		return base.getDictionaryProvider();
	}

	/**
	 * Executes one insertion-time trigger: for each record matching the condition, it flattens the
	 * record against its partition and lets the procedure write into the same row of the block.
	 */
	protected class InsertionTimeUpdateWhereExecution {

		protected final ICompiledConditionInstance condition;

		protected final ITransactionManager.IUpdateWhereProcedure procedure;

		protected final IRecordFlattenerFactory factory;

		/**
		 * Filled lazily, one flattener per partition id, each built from that partition's most
		 * recent version at first use and reused afterwards by this executor.
		 */
		protected final TIntObjectMap<IBeforeAddRecordFlattener> flattenersByPartitionId;

		/**
		 * Both wrappers are rebound on every applyTrigger call and every matching record, so they
		 * carry state between those calls.
		 */
		protected final DictionaryProxyWritableBlock dictWrapperForWriting;
		protected final DictionaryProxyReadableArray dictWrapperForSelectedFields;

		public InsertionTimeUpdateWhereExecution(IInsertionTimeUpdateWhereInfo triggerInfo) {
			this.factory = triggerInfo.getFlattenerFactory();
			this.condition = triggerInfo.getCondition();
			this.procedure = triggerInfo.getUpdateWhereProcedure();

			this.flattenersByPartitionId = new TIntObjectHashMap<>();

			this.dictWrapperForSelectedFields = new DictionaryProxyReadableArray(triggerInfo.getReadDictionnaries());
			this.dictWrapperForWriting = new DictionaryProxyWritableBlock(triggerInfo.getWriteDictionnaries(), base.getMetadata().getStoreFormat().getRecordFormat());
		}

		protected IBeforeAddRecordFlattener getOrCreateFlattener(int partitionId) {
			if (flattenersByPartitionId.containsKey(partitionId)) {
				return this.flattenersByPartitionId.get(partitionId);
			}

			// Uses getOrCreatePartition, so evaluating a trigger can create a partition that does
			// not exist yet.
			final IStorePartitionVersion partition = base.getOrCreatePartition(partitionId).getMostRecentVersion();
			final IBeforeAddRecordFlattener flattener = factory.create(partition);

			this.flattenersByPartitionId.put(partitionId, flattener);

			return flattener;
		}

		public void applyTrigger(IWritableByteRecordBlock records) {
			dictWrapperForWriting.setBlock(records);

			// idx counts every iterated record, matched or not, so setRow targets the row of the
			// current record; for example, if only the third record matches, idx is 2 when the
			// procedure runs.
			int idx = 0;
			final IPartitioning partitioning = StoreTransaction.this.getMetadata().getPartitioning();
			for (IRecordReader record : records) {
				if (condition.evaluate(record)) {
					final int partitionId = partitioning.getPartitionId(record);
					final IRecordReader selectedRecord = getOrCreateFlattener(partitionId).flatten(record);

					dictWrapperForSelectedFields.setUnderlying(selectedRecord);

					procedure.execute(dictWrapperForSelectedFields, dictWrapperForWriting.setRow(idx));
				}
				idx++;

			}
			// Unbinding both wrappers after the loop leaves no reference to the block or the last
			// selected record inside the pooled executor.
			dictWrapperForWriting.setBlock(null);
			dictWrapperForSelectedFields.setUnderlying(null);
		}
	}

	/**
	 * Each pooled resource is a list holding one new executor per trigger that the store declares
	 * when the list is created.
	 */
	protected class InsertionTimeUpdateWhereTriggerExecutionPool extends AResourcePool<List<InsertionTimeUpdateWhereExecution>> {

		public InsertionTimeUpdateWhereTriggerExecutionPool(int targetSize) {
			super(targetSize, new IFactory<List<StoreTransaction.InsertionTimeUpdateWhereExecution>>() {

				@Override
				public List<InsertionTimeUpdateWhereExecution> create(Object... args) {
					final List<InsertionTimeUpdateWhereExecution> insertionTimeTriggers = new ArrayList<>();

					for (IInsertionTimeUpdateWhereInfo triggerInfo : base.getInsertionTimeUpdateWhere()) {
						insertionTimeTriggers.add(new InsertionTimeUpdateWhereExecution(triggerInfo));
					}

					return insertionTimeTriggers;
				}

				public long getInstantiationCount() {
					throw new UnsupportedOperationException();
				}
			});
		}

		@Override
		public void discard(List<InsertionTimeUpdateWhereExecution> resource) {
		}

	}
}
