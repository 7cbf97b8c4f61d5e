package com.selsaren.store.transaction.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IDictionaryBank;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.InsertionTimeUpdateWhereInfo;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.impl.UpdateWhereInfo;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.impl.RecordFlattenerFactory;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.map.TIntIntMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The schema transaction manager works with stores
 *
 */
public class DatastoreSchemaTransactionManager implements IDatastoreSchemaTransactionManager {

	/** Constant for timer */
	public static final String TIMER_SCHEMA_TRANSACTION = "schema-transaction";

	/** Constant for timer */
	public static final String TIMER_TRANSACTION_TYPE = "transaction-by-type";

	/** Constant for timer */
	public static final String TIMER_SCHEMA_COMMIT = "schema-commit";

	/** Constant for timer */
	public static final String TIMER_SCHEMA_PREPARE_COMMIT = "schema-prepare-commit";

	/** Constant for timer */
	public static final String TIMER_SCHEMA_ADD = "schema-add";

	static {
		// Registers the timer hierarchy once per class load: prepare-commit nests under commit,
		// and add and commit nest under their own parents.
		StopWatch.get().setChild(TIMER_SCHEMA_TRANSACTION, "transaction");
		StopWatch.get().setPureSum(TIMER_TRANSACTION_TYPE);
		StopWatch.get().setChild(TIMER_SCHEMA_ADD, "add");
		StopWatch.get().setChild(TIMER_SCHEMA_COMMIT, "commit");
		StopWatch.get().setChild(TIMER_SCHEMA_PREPARE_COMMIT, TIMER_SCHEMA_COMMIT);
	}

	/** The multi version datastoreSchema this transaction manager will manage */
	protected final IMultiVersionDatastoreSchema datastoreSchema;

	/** For each transaction id, this map stores the writable and locked stores */
	protected final Map<Long, IPair<int[], int[]>> storesForCurrentTransaction;

	/** The transaction id generator */
	protected final AtomicLong transactionIdGenerator = new AtomicLong(1);

	/** The transaction id specific to each store, updated at each update */
	protected final long[] storesTransactionId;

	/** The running transactions, registered once their commit is prepared. */
	protected final Map<Long, Boolean> runningTransactions;

	/** The timer to compute the datastoreSchema insertion time */
	protected final ITimer addTimer = StopWatch.get().getTimer(TIMER_SCHEMA_ADD);

	/**
	 * Constructor.
	 * 
	 * @param datastoreSchema the schema
	 */
	public DatastoreSchemaTransactionManager(IMultiVersionDatastoreSchema datastoreSchema) {
		final int numStores = datastoreSchema.getStoreGraph().size();
		this.datastoreSchema = datastoreSchema;
		// Indexed by store id, so store ids are expected to run from 0 to the number of stores in
		// the graph minus one.
		this.storesTransactionId = new long[numStores];
		this.storesForCurrentTransaction = new ConcurrentHashMap<>();
		this.runningTransactions = new ConcurrentHashMap<>();
	}

	@Override
	public void startTransaction(long transactionId, int[] writtenStoreIds, int[] lockedStoresIds) {
		// Starts the transaction timer
		StopWatch.get().start(TIMER_SCHEMA_TRANSACTION);

		// Keeps track of writable stores ids and locked stores ids
		this.storesForCurrentTransaction.put(transactionId, new Pair<int[], int[]>(writtenStoreIds, lockedStoresIds));

		// Warns stores that there will not be any initial anymore
		boolean isInitialTransaction = isInitalTransaction(lockedStoresIds);
		// Only a transaction whose locked stores all still allow an initial load keeps that
		// possibility; any other marks every locked store so that none can later start one.
		if (!isInitialTransaction) {
			for (int storeId : lockedStoresIds) {
				this.datastoreSchema.getStore(storeId).markInitialTransactionAsImpossible();
			}
		}

		// Increments store's transation id
		for (int storeId : writtenStoreIds) {
			// Plain non-atomic increment on a shared array, so concurrent calls for the same store
			// id can lose an increment.
			incrementStoreTransactionId(storeId);
		}
	}

	@Override
	public void prepareCommitTransaction(long transactionId, DatastoreSchemaTransactionInformation transactionInfo) throws DatastoreTransactionException {
		// Starts the commit timer
		StopWatch.get().start(TIMER_SCHEMA_COMMIT);

		// Throws NullPointerException if startTransaction was not called for this id or the
		// transaction was already committed or rolled back.
		final IPair<int[], int[]> storesInTransaction = this.storesForCurrentTransaction.get(transactionId);
		final int[] storesWritten = storesInTransaction.getLeft();
		final int[] storesLocked = storesInTransaction.getRight();

		StopWatch.get().start(TIMER_SCHEMA_PREPARE_COMMIT);
		this.datastoreSchema.prepareCommit(storesWritten);
		StopWatch.get().stop(TIMER_SCHEMA_PREPARE_COMMIT);

		// Now fire start version
		this.datastoreSchema.fireTransactionStarted(
				// Locked stores
				storesLocked,
				// The most recent version of the datastoreSchema
				new DatastoreVersion(this.datastoreSchema.getMostRecentVersion()),
				// infos
				transactionInfo);
		// Registered as running only after listeners were told it started, so a rollback fires a
		// rollback event only for transactions whose start was announced.
		this.runningTransactions.put(transactionId, true);
		// The initial check runs before the loop below marks the stores, so the first transaction
		// on these stores is still reported as initial.
		this.datastoreSchema.fireUpdate(storesLocked, isInitalTransaction(storesLocked));
		for (int storeId : storesLocked) {
			this.datastoreSchema.getStore(storeId).markInitialTransactionAsImpossible();
		}
	}

	@Override
	public void commitTransaction(long transactionId, DatastoreSchemaTransactionInformation transaction, IEpoch epoch) throws DatastoreTransactionException {
		// Requires an earlier start for this id; the entry is removed below, so committing twice
		// fails with NullPointerException.
		final IPair<int[], int[]> storesInTransaction = this.storesForCurrentTransaction.get(transactionId);
		final int[] storesLocked = storesInTransaction.getRight();

		this.datastoreSchema.commit(epoch, storesLocked);

		this.storesForCurrentTransaction.remove(transactionId);

		// Stops timers
		StopWatch.get().stop(TIMER_SCHEMA_COMMIT);
		StopWatch.get().stop(TIMER_SCHEMA_TRANSACTION);

		// Double check that epoch was correctly consumed
		ISquashableDatastoreSchemaVersion newSchemaVersion = this.datastoreSchema.getMostRecentVersion();
		// After commit, the most recent schema version must carry the given epoch; otherwise the
		// commit did not produce this epoch's version.
		if (epoch.getId() != newSchemaVersion.getEpochId()) {
			throw new IllegalStateException("Expected epoch " + epoch + ", was " + newSchemaVersion.getEpoch());
		}

		// Reached only when the epoch check passes, so history is told of a commit only for a
		// consumed epoch.
		this.datastoreSchema.getVersionHistory().onCommit(epoch);
	}

	/**
	 * Checks if a transaction targeting the given stores is allowed to load initial
	 * records.
	 * 
	 * @param stores the ids of the stores to check
	 * @return true, if the load requested is allowed, this is the case when all the
	 *         given stores do not have previous transaction.
	 */
	protected boolean isInitalTransaction(int[] stores) {
		for (int storeId : stores) {
			if (!this.datastoreSchema.getStore(storeId).isInitialTransactionPossible()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void rollbackTransaction(long transactionId) {
		// Gets the stores of the transaction and removes them
		final IPair<int[], int[]> storesInTransaction = this.storesForCurrentTransaction.remove(transactionId);
		// No stores registered for this transaction
		if (storesInTransaction == null) {
			throw new NoTransactionException();
		}
		final int[] storesWritten = storesInTransaction.getLeft();
		final int[] storesLocked = storesInTransaction.getRight();

		// Effectively rollbacks and clears the transaction of the concerned stores
		rollbackStores(storesWritten);

		// Stops the timer
		StopWatch.get().stop(TIMER_SCHEMA_TRANSACTION);

		// Finally notifies the rollback if the transaction was running
		if (this.runningTransactions.remove(transactionId) != null) {
			this.datastoreSchema.fireTransactionRolledback(storesLocked);
		}
	}

	/**
	 * Rollbacks the stores of the touched stores by rolling back to previous epoch
	 * and removing all the updates that were not committed.
	 * 
	 * @param storeIds the stores to rollback
	 */
	protected void rollbackStores(int[] storeIds) {
		this.datastoreSchema.rollback(storeIds);
	}

	@Override
	public void fireTransactionRolledBack(int[] lockedStoresIds, long transactionId) {
		// The removal guard makes this a no-op when the transaction was never announced or its
		// rollback was already fired.
		if (this.runningTransactions.remove(transactionId) != null) {
			this.datastoreSchema.fireTransactionRolledback(lockedStoresIds);
		}
	}

	@Override
	public void fireTransactionCommitted(int[] lockedStoresIds, long transactionId, IDatastoreVersion datastoreVersion) {
		this.datastoreSchema.fireTransactionCommitted(lockedStoresIds, datastoreVersion);
		this.runningTransactions.remove(transactionId);
	}

	@Override
	public IByteRecordBlock addRecords(int storeId, IByteRecordBlock records, boolean triggerInsertionTimeUpdateWhere) {

		this.addTimer.start();

		final IStoreTransaction store = this.datastoreSchema.getStore(storeId).getOrCreateTransaction();
		final IByteRecordBlock updatedRecords;
		// With insertion-time triggers the store may return records changed by the triggers;
		// otherwise the input block is submitted and returned as is.
		if (triggerInsertionTimeUpdateWhere) {
			updatedRecords = store.applyInsertionTimeTriggersThenSubmit(records);
		} else {
			for (final IRecordReader record : records) {
				store.submitRecord(record);
			}
			updatedRecords = records;
		}

		this.addTimer.stop();

		return updatedRecords;
	}

	@Override
	public void removeRecord(int storeId, IRecordReader key) {
		final IStoreTransaction store = this.datastoreSchema.getStore(storeId).getOrCreateTransaction();
		store.submitDeletion(key);
	}

	@Override
	public void deleteWhere(int storeId, ICompiledQuery query) {
		final IStoreTransaction store = this.datastoreSchema.getStore(storeId).getOrCreateTransaction();
		store.submitDeleteWhere(query);
	}

	@Override
	public void dropPartitions(int storeId, TIntIntMap values) {
		final IMultiVersionStore store = this.datastoreSchema.getStore(storeId);
		final IStoreTransaction storeTransaction = store.getOrCreateTransaction();
		// An empty map means every partition of the store is dropped; otherwise only the partition
		// derived from the given field values.
		if (values.isEmpty()) {
			storeTransaction.dropPartitions(StoreUtils.getPartitionIds(store), values);
		} else {
			storeTransaction.dropPartitions(PartitioningUtil.getPartitionId(storeTransaction.getMetadata(), values), values);
		}
	}

	/**
	 * Gets the dictionaries of the selected fields, following the reference path of
	 * each field from the base store.
	 * 
	 * @param baseStoreId base store id
	 * @param selectedFieds selected fields, as reference paths separated by "/"
	 * @return the dictionaries, one per selected field
	 */
	protected IDictionary<Object>[] getReadDictionnaries(int baseStoreId, List<String> selectedFieds) {

		IMultiVersionDatastoreSchema datastoreSchema = this.datastoreSchema;
		@SuppressWarnings("unchecked")
		IDictionary<Object>[] readDictionnaries = new IDictionary[selectedFieds.size()];
		IDictionaryBank dictionaryBank = datastoreSchema.getDictionaryBank();
		IDatastoreSchemaMetadata datastoreSchemaMetadata = datastoreSchema.getMetadata();
		// Built but never read below; store lookup goes through the store graph by name.
		Map<String, IMultiVersionStore> storesByName = new HashMap<String, IMultiVersionStore>(datastoreSchema.getMetadata().getStoreCount());
		for (int i = 0; i < datastoreSchema.getMetadata().getStoreCount(); ++i) {
			IMultiVersionStore store = datastoreSchema.getStore(i);
			storesByName.put(store.getMetadata().getName(), store);
		}

		IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> storeGraph = datastoreSchema.getStoreGraph();
		IMultiVersionStore baseStore = storeGraph.get(datastoreSchema.getMetadata().getStoreMetadata(baseStoreId).getName());
		int fieldIndex = 0;
		for (String selectedExpression : selectedFieds) {
			// A selected field such as "ref1/ref2/field" follows references ref1 then ref2 from
			// the base store, and its last element names the field in the store reached.
			String[] path = selectedExpression.split("/");
			IMultiVersionStore currentStore = baseStore;
			for (int i = 0; i < path.length - 1; ++i) {
				boolean found = false;
				for (IMultiVersionReference reference : currentStore.getReferences()) {
					if (reference.getMetadata().getName().equals(path[i])) {
						currentStore = reference.getTarget();
						found = true;
						break;
					}
				}
				// An unknown reference name anywhere on the path aborts the whole lookup with a
				// RuntimeException.
				if (!found) {
					throw new RuntimeException(
							String.format("Could not find path element %s in references %s from store %s", path[i], currentStore.getReferences(), currentStore.getMetadata().getName()));
				}
			}
			readDictionnaries[fieldIndex++] = dictionaryBank
					.getDictionary(datastoreSchemaMetadata.getDictionaryId(currentStore.getMetadata().getId(), StoreUtils.getFieldIndex(currentStore.getMetadata().getStoreFormat(), path[path.length - 1])));
		}
		return readDictionnaries;
	}

	/**
	 * Get dictionaries for the trigger
	 * 
	 * @param storeId store id
	 * @return dictionary
	 */
	@SuppressWarnings("unchecked")
	protected IWritableDictionary<Object>[] getWriteDictionaries(int storeId) {
		int targetStoreFieldCount = this.datastoreSchema.getMetadata().getStoreMetadata(storeId).getStoreFormat().getRecordFormat().getFieldCount();
		IWritableDictionary<Object>[] writeDictionnaries = new IWritableDictionary[targetStoreFieldCount];
		IDictionaryBank dictionaryBank = this.datastoreSchema.getDictionaryBank();
		IDatastoreSchemaMetadata datastoreSchemaMetadata = this.datastoreSchema.getMetadata();
		// Search dictionnaries for the trigger
		for (int fieldIndex = 0; fieldIndex < targetStoreFieldCount; ++fieldIndex) {
			writeDictionnaries[fieldIndex] = dictionaryBank.getDictionary(datastoreSchemaMetadata.getDictionaryId(storeId, fieldIndex));
		}
		return writeDictionnaries;
	}

	/**
	 * Submits an update where on the given store.
	 * 
	 * @param baseStoreId base store id
	 * @param query condition query
	 * @param updateWhereProcedure procedure to update the store
	 * @param selectedFields selected field list
	 * @param dependantStoresIds ids of dependant store to flush before to the same
	 *            for the main store
	 */
	@Override
	public void updateWhere(int baseStoreId, ICompiledQuery query, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure, List<String> selectedFields, int[] dependantStoresIds) {

		// Be sure that previous transactions on this store are finished and integrated
		// into the store.
		// If not, the condition might fail due to missing join data or "in transit"
		// data.
		datastoreSchema.flushStoresTransactions(dependantStoresIds);

		IDictionary<Object>[] readDictionaries = getReadDictionnaries(baseStoreId, selectedFields);
		IWritableDictionary<Object>[] writeDictionaries = getWriteDictionaries(baseStoreId);
		// The procedure is told the format of the selected fields before the update is submitted,
		// so it is ready when records reach it.
		initiateUpdateWhereProcedure(baseStoreId, selectedFields, updateWhereProcedure);
		IStoreTransaction store = this.datastoreSchema.getStore(baseStoreId).getOrCreateTransaction();
		// Priority 0 and an empty trigger name mark this as a one-off update rather than a
		// registered trigger.
		store.submitUpdateWhere(new UpdateWhereInfo(query, updateWhereProcedure, readDictionaries, writeDictionaries, 0, "", selectedFields));

		// Flushes the transaction of the base store.
		this.datastoreSchema.flushStoresTransactions(new int[] { baseStoreId });
	}

	@Override
	public void registerCommitTimeUpdateWhereTrigger(String triggerName, int priority, int storeId, ICompiledQuery query, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			List<String> selectedFields) throws DatastoreTransactionException {
		initiateUpdateWhereProcedure(storeId, selectedFields, updateWhereProcedure);
		this.datastoreSchema.registerCommitTimeUpdateWhereTrigger(storeId, new UpdateWhereInfo(query, updateWhereProcedure, getReadDictionnaries(storeId, selectedFields),
				getWriteDictionaries(storeId), priority, triggerName, selectedFields));
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(String triggerName, int priority, int storeId, IRecordQuery query, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure)
			throws DatastoreTransactionException {
		// The base store is taken from the query's store name, while dictionaries and the
		// procedure use storeId, so the two are expected to name the same store.
		IStoreMetadata baseStore = this.getDatastoreSchema().getMetadata().getStoreMetadata(query.getStoreName());
		List<String> selectedFields = query.getSelectedFields();
		int[] resultFlatteningInstructions = FlattenInstructionCreator.createInstructions(baseStore, selectedFields);
		IByteRecordFormat resultFormat = SchemaHelper.getFormat(baseStore, selectedFields);
		IRecordFlattenerFactory factory = new RecordFlattenerFactory(resultFormat, resultFlatteningInstructions);
		IWritableDictionary<Object>[] writeDictionaries = getWriteDictionaries(storeId);
		// Creates the cursorCondition compiler
		Map<String, Integer> fieldIndexes = new HashMap<>();
		IRecordFormat baseStoreFormat = baseStore.getStoreFormat().getRecordFormat();
		Map<String, IDictionary<Object>> baseStoreDictionaries = new HashMap<>();
		for (String requireFiels : query.getCondition().getFields()) {
			final int index = baseStoreFormat.getFieldIndex(requireFiels);
			fieldIndexes.put(requireFiels, index);
			// Condition dictionaries are picked by field index in the query store's format from
			// the dictionaries of storeId.
			baseStoreDictionaries.put(requireFiels, writeDictionaries[index]);
		}
		// Creates the basic cursorCondition compiler
		ICompiledCondition compiledcursorCondition = ConditionCompiler.compile(query.getCondition(), fieldIndexes, baseStoreFormat, baseStoreDictionaries);
		// And binds with the query options
		ICompiledConditionInstance condition = compiledcursorCondition.createInstance(-1, null);
		initiateUpdateWhereProcedure(storeId, selectedFields, updateWhereProcedure);
		this.datastoreSchema.registerInsertionTimeUpdateWhereTrigger(storeId, new InsertionTimeUpdateWhereInfo(condition, factory, updateWhereProcedure, getReadDictionnaries(storeId, selectedFields),
				writeDictionaries, priority, triggerName, selectedFields));
	}

	/**
	 * Initializes the procedure with the format of the selected fields
	 */
	protected void initiateUpdateWhereProcedure(int storeId, List<String> selectedFields, ITransactionManager.IUpdateWhereProcedure updateWhereProcedure) {
		IStoreMetadata baseStore = this.getDatastoreSchema().getMetadata().getStoreMetadata(storeId);
		IByteRecordFormat selectionFormat = SchemaHelper.getFormat(baseStore, selectedFields);
		updateWhereProcedure.init(selectionFormat);
	}

	@Override
	public void unregisterUpdateWhereTrigger(int storeId, String triggerName, boolean insertionTimeTrigger) throws DatastoreTransactionException {
		this.datastoreSchema.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
	}

	@Override
	public void revertToVersion(IDatastoreSchemaVersion targetVersion) {
		this.datastoreSchema.revertToVersion(targetVersion);
	}

	@Override
	public long createTransactionId() {
		// Ids start at 1 and are unique across threads thanks to the atomic counter.
		return this.transactionIdGenerator.getAndIncrement();
	}

	@Override
	public long getStoreTransactionId(int storeId) {
		// Counts the transactions that have written this store, raised once per start that lists
		// it as written.
		return storesTransactionId[storeId];
	}

	@Override
	public void incrementStoreTransactionId(int storeId) {
		storesTransactionId[storeId] = storesTransactionId[storeId] + 1L;
	}

	@Override
	public IMultiVersionDatastoreSchema getDatastoreSchema() {
		return datastoreSchema;
	}
}
