/*
 * Runs per-thread transactions over a multi-version datastore schema by wrapping a schema-level
 * transaction manager with store locks, a write log and timing metrics. A thread starts a
 * transaction, which locks stores, sets their flags in a shared writable-store array and stores
 * the transaction in a ThreadLocal. Adds, removes, remove-wheres and update-wheres then turn
 * tuples into byte records, hand them to the schema manager and log each change. Commit prepares
 * and logs the transaction, creates a new epoch and commits under a fair lock, then releases the
 * thread's state; rollback undoes the same steps. A logging failure kept in logWriteException
 * makes later starts fail, and starting on a branch whose head is older than the latest version
 * first reverts to that head and then starts again.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.concurrent.impl.BoundedAction;
import com.selsaren.concurrent.impl.RecursiveBoundedAction;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.IConstantCondition;
import com.selsaren.condition.ImplementationCode;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.IStoreFormat;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.NoTransactionException;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.InvalidQueryException;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.query.impl.InvalidQueryExceptionBuilder;
import com.selsaren.store.query.impl.QueryValidator;
import com.selsaren.store.query.impl.TransactionQueryRunner;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IWritableByteRecord;
import com.selsaren.store.record.IWritableByteRecordBlock;
import com.selsaren.store.record.impl.AppendOnlyRecordBlock;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.transaction.ATransactionManagerWithLog;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionInformation;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;
import com.selsaren.store.transaction.IStoreLocking;
import com.selsaren.store.transaction.ITransactionManager;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.util.IIntIntMultiMap;
import com.selsaren.util.IntIntArrayListMultiMap;
import com.selsaren.util.timing.ITimer;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log* helpers, syncTransactionLog and the stopped flag used below come from the base class;
 * each log* call returns a LogWriteException or null rather than throwing, so every caller must
 * check the result.
 */
public class TransactionManager extends ATransactionManagerWithLog implements ITransactionManager {

	/** class logger */
	private static Logger LOGGER = MessagesDatastore.getLogger(TransactionManager.class);


	/** Split size at which we trigger co-processing on transformation of tuples into records */
	public static int TUPLES_TRANSFORMATION_SPLIT_SIZE = 1024;

	/** Performance monitoring timer names */
	public static final String TIMER_COMMIT = "commit";
	public static final String TIMER_PREPARE_COMMIT = "prepare-commit";
	public static final String TIMER_SYNCLOGHANDLER = "sync-loghandler";
	public static final String TIMER_ADD = "add";
	public static final String TIMER_ADD_LOGHANDLER = "add-loghandler";
	public static final String TIMER_REMOVE = "remove";

	static {
		// Builds the timer tree: commit, add and remove sit under "transaction", add-loghandler
		// under add and sync-loghandler under commit; prepare-commit is started and stopped below
		// but is not attached here.
		StopWatch.get().setChild(TIMER_COMMIT, "transaction");
		StopWatch.get().setChild(TIMER_ADD, "transaction");
		StopWatch.get().setChild(TIMER_REMOVE, "transaction");
		StopWatch.get().setChild(TIMER_ADD_LOGHANDLER, TIMER_ADD);
		StopWatch.get().setChild(TIMER_SYNCLOGHANDLER, TIMER_COMMIT);
	}

	/** Transaction monitoring metrics */
	protected QuantityMonitor transactionMonitor = new QuantityMonitor(TIMER_COMMIT);
	/**
	 * addedRecordsMonitor records the input block size of each addRecords call and
	 * removedRecordsMonitor that of each removeRecords call; transactionMonitor records the commit
	 * duration in commitTransaction.
	 */
	protected QuantityMonitor addedRecordsMonitor = new QuantityMonitor(TIMER_ADD);
	protected QuantityMonitor removedRecordsMonitor = new QuantityMonitor(TIMER_REMOVE);

	/** Transaction management attributes */
	protected final ThreadLocal<DatastoreSchemaTransactionInformation> current = new ThreadLocal<DatastoreSchemaTransactionInformation>();
	/**
	 * The wrapped manager performs the actual data changes, epochs and events; this class adds
	 * thread binding, locking, writable checks and logging around it.
	 */
	private final IDatastoreSchemaTransactionManager schemaTransactionManager;
	/**
	 * One lock per store id, sized from the store graph at construction; lockStores and
	 * unlockStores are the only callers shown.
	 */
	protected final IStoreLocking storeLocking;

	/** Transaction monitoring attributes */
	protected final AtomicBoolean[] writableStores;

	/**
	 * Shared by every thread. startTransaction refuses to start and stop returns early while it is
	 * non-null. Several methods assign a log result to it directly, so a later successful log call
	 * there resets it to null. addRecords and removeRecords only ever set it, so their failures
	 * surface when doPrepareCommit checks it.
	 */
	protected volatile LogWriteException logWriteException;

	/** Datastore schema of the schemaTransactionManager */
	protected final IMultiVersionDatastoreSchema schema;

	/**
	 * Fair lock held across prepare, epoch creation and commit, so concurrent commits create and
	 * commit their epochs one at a time and in arrival order.
	 */
	protected final Lock epochLock;

	/**
	 * Timers are taken once from the shared StopWatch; addTimer wraps the whole addRecords call
	 * and addLogHandlerTimer only its logging part.
	 */
	protected final ITimer addTimer = StopWatch.get().getTimer(TIMER_ADD);
	protected final ITimer addLogHandlerTimer = StopWatch.get().getTimer(TIMER_ADD_LOGHANDLER);
	protected final ITimer removeTimer = StopWatch.get().getTimer(TIMER_REMOVE);

	/**
	 * Constructs a transaction manager that wraps a schema transaction manager.
	 *
	 * @param schemaTransactionManager to wrap
	 */
	public TransactionManager(IDatastoreSchemaTransactionManager schemaTransactionManager, ILogHandler logHandler)
			throws LogWriteException, NullPointerException {
		// Java requires the super call first, so the null check on the schema manager runs after
		// the log handler has been handed to the base class.
		super(logHandler);
		if (schemaTransactionManager == null) {
			throw new NullPointerException("Cannot create transaction manager on null schema transaction manager.");
		}

		this.schemaTransactionManager = schemaTransactionManager;
		// Store ids are used directly as indexes into writableStores, so every id must lie in 0 to
		// storesCount - 1, where storesCount is the store graph size read just below.
		this.schema = schemaTransactionManager.getDatastoreSchema();

		final int storesCount = this.schema.getStoreGraph().size();
		this.writableStores = new AtomicBoolean[storesCount];
		for ( int i = 0; i < storesCount; i++) {
			this.writableStores[i] = new AtomicBoolean(false);
		}

		// Lock table sized like writableStores, one lock per store id.
		this.storeLocking = new StoreLocking(storesCount);

		// Logging the creation happens before any transaction can start; a failure here aborts
		// construction with that exception.
		this.logWriteException = logTransactionManagerCreated(schema);
		if ( this.logWriteException != null ) {
			throw this.logWriteException;
		}

		// Fair mode hands epochLock to waiting committers in request order.
		this.epochLock = new ReentrantLock(true);

	}

	@Override
	public boolean supportsTransactions() {
		return true;
	}

	@Override
	public ITransactionManager asTransactionManager() {
		return this;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this.schema.getMetadata();
	}

	public IDatastoreSchemaTransactionManager getSchemaTransactionManager(){
		return this.schemaTransactionManager;
	}
	
	@Override
    public void performMaintenanceOperation(Runnable operation) throws IllegalArgumentException {
        final DatastoreSchemaTransactionInformation tInfo = this.current.get();
        // A nested maintenance call already holds all locks, so it only runs the operation.
        if (tInfo instanceof MaintenanceOperationInformation) {
            // We are already within a maintenance operation
            operation.run();
            return;
        }
        else if (tInfo != null) {
            throw new IllegalStateException(
                    "This thread has already started a transaction. It cannot perform a maintenance operation until this transaction is committed or rolled back.");
        }

        // Locks are taken before the marker is set; the finally block clears the marker before
        // releasing the locks, so the thread is released even when the operation throws.
        final int[] storesToLock = getStoreIds(this.schema.getStoreGraph().keySet(), schema);
        lockStores(storesToLock);

        this.current.set(new MaintenanceOperationInformation());
        try {
            operation.run();
        }
        finally {
            this.current.set(null);
            unlockStores(storesToLock);
        }
    }

    @Override
	public long startTransaction(Properties properties, String... storeNames) throws DatastoreTransactionException {

		// A null or empty name array means every store in the graph.
		final int[] storeIds =
				getStoreIds(storeNames == null || storeNames.length == 0 ?
						this.schema.getStoreGraph().keySet() :
						Arrays.asList(storeNames), this.schema);

		return startTransaction(properties, storeIds,false, false);
	}

	/**
	 * Locks all stores and passes forRevertToVersion as true, which skips the insertion-time
	 * trigger check.
	 */
	protected long startTransactionForShadowRevert(Properties properties) throws DatastoreTransactionException {
		final int[] storeIds = getStoreIds(this.schema.getStoreGraph().keySet(), schema);
		return startTransaction(properties, storeIds, false, true);
	}

	@Override
	public long startTransaction() throws DatastoreTransactionException {
		return startTransaction(false);
	}

	@Override
	public long startTransaction(String... storeNames) throws DatastoreTransactionException, UnsupportedOperationException {

		final int[] storeIds = getStoreIds(Arrays.asList(storeNames), this.schema);

		return startTransaction(storeIds);
	}

	/**
	 * Used by revertToVersion with true; it always asks for every store and gives no properties,
	 * so the branch comes from TransactionManagerUtil with null properties.
	 */
	protected long startTransaction(boolean forRevertToVersion) throws DatastoreTransactionException, UnsupportedOperationException {
		final int[] storeIds = getStoreIds(this.schema.getStoreGraph().keySet(), schema);
		return startTransaction(null, storeIds, false, forRevertToVersion);
	}

	/**
	 * Returns the ids of the store names that the store graph's getReachers reports for the
	 * written stores, so the locked set can be wider than the written set.
	 */
	public static int[] getStoresToLock(int[] storesToWrite, IMultiVersionDatastoreSchema schema){
		final Set<String> storeNames = getStoreNames(storesToWrite, schema);
		final Set<String> nameOfStoresToLock = schema.getStoreGraph().getReachers(storeNames);
		return getStoreIds(nameOfStoresToLock, schema);
	}

	@Override
	public long startTransaction(int[] storeIds) throws DatastoreTransactionException, UnsupportedOperationException {
		return startTransaction(null, storeIds, false, false);
	}

	/**
	 * Main start path, reached by all public overloads. afterShadowRevert is true only for the
	 * recursive call made after a revert below. forRevertToVersion only disables the
	 * insertion-time trigger check. The returned id is that of the transaction bound to the thread
	 * when the method ends, which after a revert is the second one started.
	 */
	protected long startTransaction(Properties properties, int[] storeIds, boolean afterShadowRevert, boolean forRevertToVersion)
			throws DatastoreTransactionException, UnsupportedOperationException {

		// Checks run in this order: transaction support, a pending log failure
		// (UnsupportedOperationException), then a stopped manager (IllegalStateException).
		if ( !this.supportsTransactions() ) {
			throw new DatastoreTransactionException("Transactions are not supported on this transaction manager");
		} else if ( this.logWriteException != null ) {
			throw new UnsupportedOperationException("Cannot start transaction, schema is read-only due to a logging failure.",
					logWriteException);
		} else if ( this.stopped ) {
			throw new IllegalStateException("Tried to start a transaction on a stopped manager.");
		}

		// Only one transaction or maintenance operation may be bound to a thread at a time.
		DatastoreSchemaTransactionInformation transaction = this.current.get();

		if ( transaction != null ) {
			throw new DatastoreTransactionException("This thread has already started a " +
					(transaction instanceof MaintenanceOperationInformation ? " maintenance operation" : "transaction") +
					" that must be completed before starting a new one.\n" + transaction);
		}

		if ( storeIds.length == 0 ) {
			throw new DatastoreTransactionException("No store");
		}

		// remove duplicates
		TIntSet ids = new TIntHashSet(storeIds.length);
		// Removes duplicates and logs the first repeated id. Example: [3, 5, 3] gives a set of
		// size 2, not 3, so store 3 is logged once and storeIds becomes the set's contents, whose
		// order is not kept.
		ids.addAll(storeIds);
		if(ids.size() != storeIds.length) {
			TIntSet seen = new TIntHashSet(storeIds.length);
			for (int storeId : storeIds) {
				if (!seen.add(storeId)) {
					String name = schema.getStore(storeId).getMetadata().getName();
					LOGGER.info("The id " + storeId + " of the '" +  name + "' store appears several times in the list of the stores on which to start the transaction");
					break;
				}
			}
			storeIds = ids.toArray();
		}

		// Branch names come from the properties; parentBranch may be null, in which case
		// getParentVersion falls back to the master branch.
		String branch = TransactionManagerUtil.getBranch(properties);
		String parentBranch = TransactionManagerUtil.getParentBranch(properties);

		Set<String> storeNames = null;
		// Runs before any lock is taken, so a rejected store combination leaves nothing to
		// release.
		verifyNoTransactionOnRelatedStoresInsertionTimeUWP(storeIds, forRevertToVersion);

		int[] storeIdsToLock;
		boolean needToRevert;
		int[] writableStoreIds;
		ISquashableDatastoreSchemaVersion parentVersion;

		if(!afterShadowRevert){
			// Retry loop: read the latest version, choose the parent, lock, then read the latest
			// epoch again. If another commit slipped in between, the locks are released and the
			// choice is made afresh, so the parent is never chosen from a stale view.
			while(true){
				ISquashableDatastoreSchemaVersion latestVersion = this.schema.getMostRecentVersion();
				// When the latest version is already on the requested branch it is itself the
				// parent.
				if(branch.equals(latestVersion.getEpoch().getBranch())){
					parentVersion = latestVersion;
				}
				else{
					// Otherwise the parent is the head of the branch if it exists, or else the
					// head of the parent branch; a parent newer than the latest version is taken
					// as the latest.
					parentVersion = getParentVersion(branch, parentBranch);
					if(parentVersion.getEpochId() > latestVersion.getEpochId()){
						latestVersion = parentVersion;
					}
				}
				// getParentVersion returns the branch's own head when the branch exists, so a
				// parent branch given for an already existing branch is reported as
				// ERR_EXISTING_BRANCH.
				if(null != parentBranch && branch.equals(parentVersion.getEpoch().getBranch())){
					throw new DatastoreTransactionException("datastore", "ERR_EXISTING_BRANCH", branch);
				}

				final long latestEpochId = latestVersion.getEpochId();
				// A revert is needed when the parent is not the latest version. Example: latest
				// epoch 12 on master, branch head at epoch 9, so 9 != 12 and every store is locked
				// and made writable for the revert.
				needToRevert = parentVersion.getEpochId() != latestEpochId;

				if(needToRevert){
					writableStoreIds = getStoreIds(this.schema.getStoreGraph().keySet(), schema);
					storeIdsToLock = writableStoreIds;
				}
				else{
					writableStoreIds = storeIds;
					// A shadow parent, or a parent on another branch, locks every store even
					// though only the requested ones become writable.
					if(parentVersion.getEpoch().isShadow() || !branch.equals(parentVersion.getEpoch().getBranch())) {
						storeIdsToLock = getStoreIds(this.schema.getStoreGraph().keySet(), schema);
					} else {
						// Plain case: the requested stores are writable and the set from
						// getStoresToLock is locked.
						storeIdsToLock = getStoresToLock(writableStoreIds, schema);
					}
				}

				// storeNames is filled only when FINER logging is on; otherwise it stays null and
				// is only used by the later log message under the same level check.
				if(LOGGER.isLoggable(Level.FINER)){
					storeNames = getStoreNames(storeIdsToLock, this.schema);
					LOGGER.log(Level.FINER, "Starting a transaction in branch " + (branch == null ? "Main" : branch) + ". Try to acquire locks on stores " + storeNames);
				}
				// Blocks until every lock in the set is held; see lockStores.
				this.lockStores(storeIdsToLock);

				//check we didn't miss a new latest version
				final long epochAfterLock = this.schema.getMostRecentVersion().getEpochId();
				// Equal epochs mean no commit happened between choosing the parent and holding the
				// locks, so the choice stands.
				if(latestEpochId == epochAfterLock){
					break;
				}
				else{
					this.unlockStores(storeIdsToLock);
				}
			}
		}
		else{
			// This path takes no locks itself and records every store as locked, relying on the
			// locks the outer call took on all stores before reverting; no revert is needed, so
			// parentVersion is unused.
			needToRevert = false;
			writableStoreIds = storeIds;
			storeIdsToLock = getStoreIds(this.schema.getStoreGraph().keySet(), schema);
			parentVersion = null;
		}

        // Stores are marked writable before the transaction exists, so checkWritable accepts
        // changes as soon as the thread holds the transaction.
        this.markStoresWritable(writableStoreIds, true);
		// Fire starting transaction
		final long transactionId = getSchemaTransactionManager().createTransactionId();
		// When reverting, the transaction runs on the parent version's branch rather than the
		// requested one.
		final String branchName = needToRevert ? parentVersion.getEpoch().getBranch() : branch;

		transaction =
				new DatastoreSchemaTransactionInformation(this.schema, transactionId, branchName, needToRevert,
						writableStoreIds, storeIdsToLock);
		// The "transaction" stopwatch started here is stopped in the finally blocks of
		// commitTransaction and rollbackTransaction.
		StopWatch.get().start("transaction");
		getSchemaTransactionManager().startTransaction(transactionId, transaction.getWritableStoreIds(), transaction.getLockedStores());
		// The transaction is bound to the thread before the log result is checked, because
		// rollbackTransaction reads it from the ThreadLocal; passing true keeps the rollback from
		// throwing about the same log failure.
		this.logWriteException = logStartTransaction(transaction);
		this.current.set(transaction);
		if ( this.logWriteException != null ) {
			rollbackTransaction(true);
			throw new DatastoreTransactionException("Could not log transaction start.", logWriteException);
		}

		if ( (needToRevert || !branch.equals(IEpoch.MASTER_BRANCH_NAME)) && LOGGER.isLoggable(Level.FINER) ){
			LOGGER.log(Level.FINER, "Starting a transaction in branch " + branch + ". Stores " + storeNames + " are locked.");
		}

		// The revert reuses the bound transaction (start false) and commits it, which clears the
		// ThreadLocal; the recursive call then starts the requested transaction with
		// afterShadowRevert true, and its id is read back from the ThreadLocal.
		if ( needToRevert ) {
			if(afterShadowRevert){
				throw new IllegalStateException("" + branch);
			}
			this.revertToVersion(parentVersion, false, true);
			this.startTransaction(properties, storeIds, true, forRevertToVersion);
			transaction = this.current.get();
		}

		return transaction.getId();
	}

	/**
	 * Rejects a store set that contains a store with insertion-time update-where triggers together
	 * with a store those triggers read through a reference path. Example: a trigger on store A
	 * selecting "ref1/ref2/price" drops "price", follows ref1 then ref2 from A, and fails when the
	 * reached store is also in storeIds. Revert transactions skip the check.
	 */
	protected void verifyNoTransactionOnRelatedStoresInsertionTimeUWP(final int[] storeIds, boolean forRevertToVersion) throws DatastoreTransactionException {
		if(forRevertToVersion){
			return;
		}

		final Map<Integer, List<IInsertionTimeUpdateWhereInfo>> contUWPInfoByStore = new HashMap<>();

		final IMultiVersionDatastoreSchema datastoreSchema = this.getSchemaTransactionManager().getDatastoreSchema();
		for ( int i = 0; i < storeIds.length; i++ ) {
			final List<IInsertionTimeUpdateWhereInfo> contUWPs = datastoreSchema.getStore(storeIds[i]).getRegisteredTriggeredInsertionTimeUpdateWhereInfos();
			if (!contUWPs.isEmpty()) {
				contUWPInfoByStore.put(storeIds[i], contUWPs);
			}
		}

		// Set of the requested store ids, used only for the membership test below.
		final TIntSet writableStores = new QIntSet(storeIds, -1);

		for ( Map.Entry<Integer, List<IInsertionTimeUpdateWhereInfo>> entry : contUWPInfoByStore.entrySet() ) {
			final int storeId = entry.getKey();
			final String baseStore = datastoreSchema.getStore(storeId).getMetadata().getName();

			for ( IInsertionTimeUpdateWhereInfo info : entry.getValue() ) {
				for ( String selectedFieldExpression : info.getSelectedFields() ){
					// Expressions without "/" read the base store itself and are not checked.
					if(selectedFieldExpression.contains("/")){
						String[] path = selectedFieldExpression.split("/");
						path = Arrays.copyOf(path, path.length - 1);
						final int targetStore = SchemaHelper.followReferences(getMetadata(), baseStore, path).getId();
						if(writableStores.contains(targetStore)){
							throw new DatastoreTransactionException(
									"Cannot start a transaction on a store with an insertion-time update where trigger and another store read by this update where. Concerned stores are " +
											getMetadata().getStoreMetadata(baseStore).getName() +
											" and " + getMetadata().getStoreMetadata(targetStore).getName() + " ; the insertion-time updatewhere trigger is " + info.getName() + ".");
						}
					}
				}
			}
		}
	}

	/**
	 * Head of the branch if it exists, else head of the parent branch (master when none is given).
	 * When both are unknown, the branch lookup error is attached as suppressed to the parent
	 * lookup error inside ERR_UNKNOWN_PARENT.
	 */
	protected ISquashableDatastoreSchemaVersion getParentVersion(String branch, String parent) throws DatastoreTransactionException {
		if(null == parent){
			parent = IEpoch.MASTER_BRANCH_NAME;
		}
		try {
			return this.schema.getHead(branch);
		} catch (UnknownBranchException e) {
			try {
				return this.schema.getHead(parent);
			} catch (UnknownBranchException e2) {
				e2.addSuppressed(e);
				throw new DatastoreTransactionException(e2, "datastore", "ERR_UNKNOWN_PARENT", branch, parent);
			}
		}
	}

	/**
	 * Get names of stores from their id
	 */
	protected static Set<String> getStoreNames(int[] storeIds, IMultiVersionDatastoreSchema schema){
		// A set, so repeated ids give one name.
		final Set<String> storeNames = new HashSet<String>();
		for (int storeId : storeIds) {
			storeNames.add(schema.getStore(storeId).getMetadata().getName());
		}
		return storeNames;
	}

	/**
	 * Get id of stores from their name
	 */
	protected static int[] getStoreIds(Collection<String> storeNames, IMultiVersionDatastoreSchema schema){
		// Ids follow the collection's iteration order; duplicates are not removed here.
		final int[] storeIds = new int[storeNames.size()];
		int i = 0;
		for (final String storeName : storeNames) {
			storeIds[i++] = schema.getMetadata().getStoreId(storeName);
		}
		return storeIds;
	}

	/**
	 * All-or-nothing locking. Each lock is tried for 100 ms; on a timeout or an interrupt, the
	 * stores earlier in the array are unlocked up to the failed one and the whole set is retried
	 * from the start. Example: ids [2, 5, 7] with 7 busy unlocks 2 and 5 and starts again at 2.
	 * The thread thus never waits on one lock while holding others for more than a single attempt,
	 * and an interrupt does not end the wait.
	 */
	protected void lockStores(int[] storeIds){
		retry: while(true){
			for (int storeToLock : storeIds) {
				boolean succeeded;
				try {
					succeeded = this.storeLocking.getStoreLock(storeToLock).tryLock(100L, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					succeeded = false;
				}
				if (!succeeded) {
					for (int storeLocked : storeIds) {
						if (storeLocked == storeToLock) {
							//we have to try to lock again all the stores.
							continue retry;
						}
						else{
							this.storeLocking.getStoreLock(storeLocked).unlock();
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Releases each id once, matching a successful lockStores on the same array.
	 */
	protected void unlockStores(int[] storesToUnlock){
		for (int storeToUnlock : storesToUnlock) {
			this.storeLocking.getStoreLock(storeToUnlock).unlock();
		}
	}

	/**
	 * Sets the same flag for every listed store; commit and rollback pass false to close the
	 * stores to further changes.
	 */
	protected void markStoresWritable(int[] storesToSwitch, boolean value){
		for(int i = 0; i < storesToSwitch.length; i++){
			int storeToSwitch = storesToSwitch[i];
			this.writableStores[storeToSwitch].set(value);
		}
	}

	/**
	 * Sets each listed store to its own value and returns the flags it had before, so a second
	 * call with the returned array restores them. Example: stores [4, 9], values [false, false],
	 * previous [true, false]; restoring sets store 4 back to true.
	 */
	protected boolean[] markStoresWritable(TIntList storesToSwitch, boolean[] values){
		boolean[] previousState = new boolean[storesToSwitch.size()];
		for(int i = 0; i < values.length; i++){
			int storeToSwitch = storesToSwitch.get(i);
			previousState[i] = this.writableStores[storeToSwitch].getAndSet(values[i]);
		}
		return previousState;
	}

	/**
	 * Prepare sequence: fail on an earlier log error, log the dictionary, let the schema manager
	 * prepare the commit, log the dictionary again for entries added during that step, log the
	 * prepare, then sync the log. Any throwable rolls the transaction back, stops both timers and
	 * is rethrown wrapped. On success the commit timer keeps running for commitTransaction.
	 */
	protected void doPrepareCommit(DatastoreSchemaTransactionInformation transaction) throws DatastoreTransactionException {
		try {
			StopWatch.get().start(TIMER_COMMIT);
			StopWatch.get().start(TIMER_PREPARE_COMMIT);
			if ( this.logWriteException != null ) {
				throw new DatastoreTransactionException(this.logWriteException);
			}
			// Log the dictionary first
			this.logWriteException = logDictionary(this.schema);
			if ( this.logWriteException != null ) {
				throw new DatastoreTransactionException(this.logWriteException);
			}

			// Fire transaction schema committing
			getSchemaTransactionManager().prepareCommitTransaction(transaction.getId(), transaction);

			// Log a second time the dictionary in case some where added during triggers.
			this.logWriteException = logDictionary(this.schema);
			if ( this.logWriteException != null ) {
				throw new DatastoreTransactionException(this.logWriteException);
			}

			// Log transaction commit preparation
			this.logWriteException = logPrepareCommit(transaction);
			if ( this.logWriteException != null ) {
				throw new DatastoreTransactionException(this.logWriteException);
			}

			syncTransactionLog(transaction);

			StopWatch.get().stop(TIMER_PREPARE_COMMIT);
		} catch(Throwable t) {
			DatastoreTransactionException exception = new DatastoreTransactionException("An exception occured during the preparation of the commit of the transaction: " + transaction,
					t);
			LOGGER.log(Level.WARNING, "Commit failed because of an exception. Transaction is being rolled back.", exception);
			try {
				// Passes true when a log error is known, so the rollback does not throw about it
				// again; a rollback failure is only logged, so the caller sees the original cause.
				this.rollbackTransaction(this.logWriteException != null);
			} catch(RuntimeException | DatastoreTransactionException re) {
				LOGGER.log(Level.SEVERE, "Automatic transaction rollback has failed. The schema may be in an inconsistent state.", re);
			}

			StopWatch.get().stop(TIMER_PREPARE_COMMIT);
			StopWatch.get().stop(TIMER_COMMIT);
			throw exception;
		}
	}


	/**
	 * Logs the commit with the new epoch before the schema commits, then returns the schema's most
	 * recent version as the committed one. On failure, a pending log error is replaced by a
	 * message saying log and schema are out of sync, so startTransaction keeps refusing; listeners
	 * are told the transaction was rolled back and the commit timer is stopped.
	 */
	protected ISquashableDatastoreSchemaVersion doCommit(DatastoreSchemaTransactionInformation transaction, IEpoch newEpoch) throws DatastoreTransactionException {
		try {
			StopWatch.get().start(TIMER_SYNCLOGHANDLER);

			// Log the epoch
			this.logWriteException = this.logCommitTransaction(transaction, newEpoch);
			if ( this.logWriteException != null ) {
				throw new DatastoreTransactionException(this.logWriteException);
			}

			StopWatch.get().stop(TIMER_SYNCLOGHANDLER);

			// Commit transaction in the schema
			getSchemaTransactionManager().commitTransaction(transaction.getId(), transaction, newEpoch);

			return this.schema.getMostRecentVersion();

		} catch(Throwable t) {
			final DatastoreTransactionException exception =
					new DatastoreTransactionException("An exception occured during the commit of the transaction " + transaction, t);

			if ( this.logWriteException != null ) {
				this.logWriteException =
						new LogWriteException(
								"Log handler and schema are not in sync anymore, transactions are now forbidden.");
			}

			getSchemaTransactionManager().fireTransactionRolledBack(
					transaction.getLockedStores(), transaction.getId());
			StopWatch.get().stop(TIMER_COMMIT);

			throw exception;
		}
	}

	/**
	 * Clears the writable flags first so no thread can change these stores during the commit.
	 * Under epochLock it prepares, creates the epoch from the branch, shadow flag and current
	 * time, and commits. It then records the time, fires the committed event with the new version
	 * and syncs the log. The finally block unbinds the thread and releases the locks of non-shadow
	 * transactions only.
	 */
	@Override
	public IDatastoreSchemaTransactionInformation commitTransaction() throws DatastoreTransactionException {

		DatastoreSchemaTransactionInformation transaction = this.current.get();

		// A maintenance operation cannot be committed; it ends when its runnable returns.
		if ( transaction == null || transaction instanceof MaintenanceOperationInformation) {
			throw new NoTransactionException("There is no transaction attached to the current thread: " +
					Thread.currentThread());
		}

		// Flush all writable stores to mark them immutable again.
		markStoresWritable(transaction.getWritableStoreIds(),false);

		this.epochLock.lock();
		IEpoch newEpoch;
		ISquashableDatastoreSchemaVersion newSchemaVersion;
		try{
			this.doPrepareCommit(transaction);

			newEpoch = this.schema.getEpochManager().createNewEpoch(transaction.getBranch(), transaction.isShadow(), System.currentTimeMillis());
			newSchemaVersion = this.doCommit(transaction, newEpoch);

		} finally {
			this.epochLock.unlock();
		}

		try {
			final Long stop = StopWatch.get().stop(TIMER_COMMIT);
			if (stop != null) {
				// The stopwatch value divided by 1,000,000 gives milliseconds, the unit the JMX
				// attributes report; for example 2,500,000 becomes 2.
				this.transactionMonitor.record(stop / 1000000L);
			}
			transaction.setEpoch(newEpoch);

			final IDatastoreVersion datastoreVersion = new DatastoreVersion(newSchemaVersion);

			getSchemaTransactionManager().fireTransactionCommitted(
					transaction.lockedStoresIds, transaction.id, datastoreVersion);
			syncTransactionLog(transaction);

			//transaction end
			return transaction;
		} finally {
			this.current.set(null);
			if(!transaction.isShadow()){
				// Shadow transactions keep their store locks after committing.
				this.unlockStores(transaction.getLockedStores());
			}
			StopWatch.get().stop("transaction");
		}
	}

	@Override
	public long rollbackTransaction() throws DatastoreTransactionException {
		return rollbackTransaction(false);
	}

	/**
	 * Closes the stores, rolls back in the schema manager, fires the rolled-back event, then logs.
	 * The ThreadLocal is cleared and the locks released before the log result is checked, so a
	 * logging failure still frees the thread and its stores; expectLogException true suppresses
	 * that throw for callers already handling a log error.
	 */
	protected long rollbackTransaction(boolean expectLogException) throws DatastoreTransactionException {

		DatastoreSchemaTransactionInformation transaction = this.current.get();

		if ( transaction == null ) {
			throw new NoTransactionException("There is no transaction attached to the current thread: " + Thread.currentThread());
		}

		try {
			IDatastoreSchemaTransactionManager schema = getSchemaTransactionManager();

			// Flush all writable stores to mark them immutable again.
			markStoresWritable(transaction.getWritableStoreIds(),false);
			// Tell the schema manager the transaction is now rolled back
			schema.rollbackTransaction(transaction.getId());

			schema.fireTransactionRolledBack(transaction.getLockedStores(), transaction.getId());

			this.logWriteException = logRollbackTransaction(transaction);

			this.current.set(null);
			unlockStores(transaction.getLockedStores());
			if ( this.logWriteException != null  && !expectLogException) {
				throw new DatastoreTransactionException("Rollback could not be logged", logWriteException);
			}
			syncTransactionLog(transaction);
			return transaction.getId();
		} finally {
			long transactionCreationTime = transaction.getCreationTime();
			// The duration is measured from the transaction's creation time and logged at INFO for
			// every rollback, including failed ones.
			LOGGER.log(Level.INFO, "Transaction rolled back after " + (System.currentTimeMillis() - transactionCreationTime) + " ms");
			StopWatch.get().stop("transaction");
		}
	}

	@Override
	public void add(String storeName, Object... tuple) throws NoTransactionException {
		// Wraps the single tuple in a one-element list, so all add paths go through addAll.
		addAll(storeName, Collections.singletonList(tuple));
	}

	@Override
	public void add(int storeId, Object[] tuple) {
		this.addAll(storeId, Collections.singletonList(tuple));
	}

	@Override
	public void addAll(String storeName, Collection<Object[]> tuples) throws NoTransactionException {
		this.addAll(this.schema.getMetadata().getStoreId(storeName), tuples);
	}

	/**
	 * Null or empty input is a no-op. Up to TUPLES_TRANSFORMATION_SPLIT_SIZE tuples are converted
	 * into one block on this thread. Larger inputs are split into ranges converted in parallel,
	 * either on the common pool or, when already inside a fork-join pool, on the current one (a
	 * null pool). The blocks come back ordered by starting index, so records are added in input
	 * order.
	 */
	@Override
	public void addAll(int storeId, Collection<Object[]> tuples) throws NoTransactionException {
		if(tuples == null){
			return;
		}
		final int numTuples = tuples.size();
		if(numTuples == 0){
			return;
		}

		if(numTuples <= TUPLES_TRANSFORMATION_SPLIT_SIZE){
			final IByteRecordFormat recFormat =
					this.schema.getMetadata().getDatastoreSchemaFormat().getStoreFormat(storeId).getRecordFormat();

			final IWritableByteRecordBlock block = new AppendOnlyRecordBlock(tuples.size(), recFormat);
			transformToFullRecords(storeId, recFormat, tuples, block, 0);
			this.addRecords(storeId, block);
		}
		else{
			// A non-list collection is copied because the parallel conversion takes subList
			// ranges.
			final List<Object[]> tuplesList = (tuples instanceof List) ? (List<Object[]>) tuples : new ArrayList<>(tuples);
			final Collection<IByteRecordBlock> blocks = TransformTupleAction.transformTuples(this, tuplesList, false, storeId, ForkJoinTask.inForkJoinPool() ? null : QFSPools.commonPool(), TUPLES_TRANSFORMATION_SPLIT_SIZE);

			for(final IByteRecordBlock block : blocks){
				this.addRecords(storeId, block);
			}
		}
	}

	/**
	 * Converts one tuple. With onlyKeyFields the tuple holds only key values and tuple[c] is
	 * written to field keyFields[c]; otherwise its length must equal the record's field count. A
	 * null value gets the field's default, a dictionary field gets the value's dictionary position
	 * as an int, and any other field gets the raw value. Type errors are rethrown with the store,
	 * field and tuple.
	 */
	@Override
	public IByteRecord transformToRecord(IStoreFormat storeFormat, boolean onlyKeyFields, Object[] tuple) {

		final int storeId = this.schema.getMetadata().getStoreId(storeFormat.getStoreName());
		final IByteRecordFormat recordFormat = storeFormat.getRecordFormat();
		final IWritableByteRecord record = recordFormat.newRecord();

		if( onlyKeyFields ) {
			final int[] keyFields = storeFormat.getKeyFields();
			final int fieldCount = keyFields.length;
			// Key mode: a tuple of length 3 for a store with 2 key fields fails here before
			// anything is written.
			if( fieldCount != tuple.length ) {
				throw new IllegalStateException("Expected tuple length is " + fieldCount + " but received a tuple of length " + tuple.length + ": " + Arrays.toString(tuple));
			}

			int c = 0;
			for(int fieldId : keyFields) {
				if (tuple[c] == null) {
					recordFormat.writeDefault(record, fieldId);
				} else {
					final IWritableDictionary dic = SchemaHelper.getWritableDictionary(this.schema, storeId, fieldId);
					if (dic == null) {
						try {
							record.write(fieldId, tuple[c]);
						} catch(ClassCastException e) {
							throw new ClassCastException("The value " + tuple[c] + " of type " + e.getMessage() + ". " + getExceptionLocation(storeId, fieldId, tuple));
						}
					} else {
						int pos;
						try {
							pos = dic.map(tuple[c]);
						} catch(ClassCastException e) {
							throw new ClassCastException("Incorrect type " + tuple[c].getClass().getSimpleName() + " for tuple with value " + tuple[c] +  " for lookup in dictionary of type " + dic.getClass().getSimpleName() + ". " + getExceptionLocation(storeId, fieldId, tuple));
						}
						record.writeInt(fieldId, pos);
					}
				}
				++c;
			}

		} else {
			final int fieldCount = recordFormat.getFieldCount();
			if( fieldCount != tuple.length ) {
				throw new IllegalStateException("Expected tuple length is " + fieldCount + " but received a tuple of length " + tuple.length + ": " + Arrays.toString(tuple));
			}

			int c = 0;
			while ( c < fieldCount ) {
				if (tuple[c] == null) {
					recordFormat.writeDefault(record, c);
				} else {
					final IWritableDictionary dic = SchemaHelper.getWritableDictionary(this.schema, storeId, c);
					if (dic == null) {
						try {
							record.write(c, tuple[c]);
						} catch(ClassCastException e) {
							throw new ClassCastException("The value " + tuple[c] + " of type " + e.getMessage() + ". " + getExceptionLocation(storeId, c, tuple));
						}
					} else {
						try {
							record.writeInt(c, dic.map(tuple[c]));
						} catch(ClassCastException e) {
							throw new ClassCastException("Incorrect type " + tuple[c].getClass().getSimpleName() + " for tuple with value " + tuple[c] + " for lookup in dictionary of type " + dic.getClass().getSimpleName() + ". " + getExceptionLocation(storeId, c, tuple));
						}
					}
				}
				++c;
			}
		}
		return record;
	}

	/**
	 * Empty or null input writes nothing; startIdx is the first row of recordBlock to fill.
	 */
	@Override
	public void transformToRecords(IStoreFormat storeFormat, boolean onlyKeyFields, Collection<? extends Object[]> tuples, IWritableByteRecordBlock recordBlock, int startIdx) {
		if(tuples == null || tuples.isEmpty()){
			return;
		}
		final int storeId = this.schema.getMetadata().getStoreId(storeFormat.getStoreName());

		if(onlyKeyFields){
			transformToKeyRecords(storeId, storeFormat.getKeyFields(), tuples, recordBlock, startIdx);
		}
		else{
			transformToFullRecords(storeId, storeFormat.getRecordFormat(), tuples, recordBlock, startIdx);
		}
	}

	/**
	 * Fills the block column by column: for each field, the dictionary is fetched once and that
	 * field is written for every tuple. Row i is marked started on the first column and complete
	 * on the last. Example: 3 fields and 2 tuples at startIdx 0 mark rows 0 and 1 started on field
	 * 0 and complete on field 2. Tuple lengths are checked on every column pass.
	 */
	protected void transformToFullRecords(int storeId, IByteRecordFormat recordFormat, Collection<? extends Object[]> tuples, IWritableByteRecordBlock recordBlock, int startIdx){
		final int fieldCount = recordFormat.getFieldCount();
		// c and currentTuple live outside the loop so the catch blocks can name the failing field
		// and tuple.
		int c = -1;
		Object[] currentTuple = null;
		try {

			// fill per column first
			for (c = 0; c < fieldCount; c++) {

				final IWritableDictionary dic = SchemaHelper.getWritableDictionary(this.schema, storeId, c);

				int recordIdx = startIdx;
				//fill the block with the current column
				for (Object[] tuple : tuples) {

					currentTuple = tuple;
					if (fieldCount != tuple.length) {
						throw new IllegalStateException("Expected tuple length is " + fieldCount + " but received a tuple of length " + tuple.length + ": " + Arrays.toString(tuple));
					}

					if(c == 0){
						recordBlock.writeStarted(recordIdx);
					}

					if (tuple[c] == null) {
						recordBlock.writeDefault(recordIdx, c);
					} else if (dic == null) {
						recordBlock.write(recordIdx, c, tuple[c]);
					} else {
						recordBlock.writeInt(recordIdx, c, dic.map(tuple[c]));
					}

					if(c == fieldCount - 1){
						recordBlock.writeComplete(recordIdx);
					}

					recordIdx++;
				}
			}
		} catch( ClassCastException e ) {
			// Rebuilds the message with the dictionary type when the field has one, else with the
			// raw value; a cast error with no current tuple is only wrapped.
			if(currentTuple != null && c >= 0) {
				final IWritableDictionary dic = SchemaHelper.getWritableDictionary(this.schema, storeId, c);
				if (dic == null) {
					throw new ClassCastException("The value " + currentTuple[c] + " of type " + e.getMessage() + ". " + getExceptionLocation(storeId, c, currentTuple));
				} else {
					throw new ClassCastException("Incorrect type " + currentTuple[c].getClass().getSimpleName() + " for tuple with value " + currentTuple[c] + " for lookup in dictionary of type " + dic.getClass().getSimpleName() + ". " + getExceptionLocation(storeId, c, currentTuple));
				}
			}
			else{
				throw new QuartetRuntimeException(e);
			}
		} catch (Exception e) {
			// Any other exception is logged with the name of the field being written and rethrown
			// unchanged.
			LOGGER.log(Level.WARNING, "Error contributing to field " + recordFormat.getFieldName(c), e);
			throw e;
		}
	}

	/**
	 * Store name, field name and tuple text for error messages.
	 */
	protected String getExceptionLocation(int storeId, int fieldId, Object[] tuple) {
		return "Exception in store: " + this.schema.getMetadata().getStoreNames().get(storeId) + ", field: " + this.schema.getStore(storeId).getMetadata().getStoreFormat().getRecordFormat().getFieldName(fieldId) + ", for tuple: " + Arrays.toString(tuple) + ".";
	}

	/**
	 * Column-by-column fill like transformToFullRecords, but only the key fields of the full
	 * record format are written and tuple[c] goes to field keyFields[c]. Example: keyFields [0, 3]
	 * and tuple ("a", 7) write "a" to field 0 and 7 to field 3. A non-null key value is always
	 * mapped through the field's dictionary, which the assert expects to exist.
	 */
	protected void transformToKeyRecords(int storeId, int[] keyFields, Collection<? extends Object[]> tuples, IWritableByteRecordBlock recordBlock, int startIdx){
		final int fieldCount = keyFields.length;
		int c = -1;
		Object[] currentTuple = null;
		try {

			// fill per column first
			for (c = 0; c < fieldCount; c++) {

				final int fieldId = keyFields[c];
				// **The dictionary only contains the distinct value and the id of the value **//
				final IWritableDictionary dic = SchemaHelper.getWritableDictionary(this.schema, storeId, fieldId);
				int recordIdx = startIdx;

				//fill the block with the current column
				for (Object[] tuple : tuples) {

					currentTuple = tuple;
					if (fieldCount != tuple.length) {
						throw new IllegalStateException("Expected tuple length is " + fieldCount + " but received a tuple of length " + tuple.length + ": " + Arrays.toString(tuple));
					}

					if(c == 0){
						recordBlock.writeStarted(recordIdx);
					}

					if (tuple[c] == null) {
						recordBlock.writeDefault(recordIdx, fieldId);
					} else {
						assert dic != null;
						recordBlock.writeInt(recordIdx, fieldId, dic.map(tuple[c]));
					}

					if(c == fieldCount - 1){
						recordBlock.writeComplete(recordIdx);
					}

					recordIdx++;
				}
			}
		} catch( ClassCastException e ) {
			if(currentTuple != null && c >= 0){
				// **The dictionary only contains the distinct value and the id of the value **//
                final int fieldId = keyFields[c];
				final IWritableDictionary dic = SchemaHelper.getWritableDictionary(this.schema, storeId, fieldId);
				throw new ClassCastException("Incorrect type " + currentTuple[c].getClass().getSimpleName() + " for tuple with value " + currentTuple[c] + " for lookup in dictionary of type " + dic.getClass().getSimpleName() + ". " + getExceptionLocation(storeId, fieldId, currentTuple));
			}
			else{
				throw new QuartetRuntimeException(e);
			}
		}
	}

	/**
	 * The flag is set only while a started transaction covers the store, and updateWhere can clear
	 * it for its duration.
	 */
	protected void checkWritable(int storeId) throws NoTransactionException {
		if(!this.writableStores[storeId].get()){
			throw new NoTransactionException("The store " + this.schema.getStore(storeId).getMetadata().getName() +
					" cannot be modified. Transaction should have been started on this store. Writable stores are: " + getWritableStores() + ".");
		}
	}

	/**
	 * Used only to build the checkWritable error message.
	 */
	protected Collection<String> getWritableStores(){
		final Collection<String> writables = new ArrayList<String>(this.schema.getStoreGraph().size());
		for(int i = 0; i < this.schema.getStoreGraph().size(); i++){
			if(this.writableStores[i].get()){
				writables.add(this.schema.getStore(i).getMetadata().getName());
			}
		}
		return writables;
	}

	/**
	 * The store's transaction id is read before adding, so the log entry refers to the same store
	 * transaction. The block returned by the schema manager, not the input, is logged. A log
	 * failure is stored rather than thrown, so the add succeeds and the next prepare step fails.
	 */
	@Override
	public void addRecords(int storeId, IByteRecordBlock records)
			throws NoTransactionException {

		// Check the store is currently in a transaction
		checkWritable(storeId);

		final long storeTransactionId = getSchemaTransactionManager().getStoreTransactionId(storeId);

		this.addTimer.start();
		final IByteRecordBlock addRecords;
		try {
			addRecords = getSchemaTransactionManager().addRecords(storeId, records, true);
		} catch(Exception e) {
			throw new QuartetRuntimeException("An exception occured while adding records to store " + this.schema.getStore(storeId).getMetadata().getName(), e);
		}

		this.addLogHandlerTimer.start();
		final LogWriteException addLogException = logAddRecords(storeId, storeTransactionId, addRecords);
		if ( addLogException != null ) {
			this.logWriteException = addLogException;
		}
		this.addLogHandlerTimer.stop();
		this.addTimer.stop();
		// Counts the input block size, which is what getAddedOrUpdatedRecords totals.
		this.addedRecordsMonitor.record(records.size());
	}

	@Override
	public void remove(String storeName, Object... key) throws NoTransactionException, DatastoreTransactionException {
		removeAll(storeName, Collections.singletonList(key));
	}

	@Override
	public void removeAll(String storeName, Collection<Object[]> keys) throws NoTransactionException, DatastoreTransactionException {
		removeAll(this.schema.getMetadata().getStoreId(storeName), keys);
	}

	@Override
	public void remove(int storeId, Object[] key) throws NoTransactionException, DatastoreTransactionException {
		removeAll(storeId, Collections.singletonList(key));
	}

	/**
	 * Null or empty input is a no-op; keyless stores are rejected before any conversion. Keys
	 * become key-only records, with the same split threshold and parallel path as addAll but
	 * forRemoval set to true.
	 */
	@Override
	public void removeAll(int storeId, Collection<Object[]> keys) throws NoTransactionException, DatastoreTransactionException {
		if(keys == null){
			return;
		}
		final int numKeys = keys.size();
		if(numKeys == 0){
			return;
		}

		checkCanRemoveRecordsFromStore(storeId);

		if(numKeys <= TUPLES_TRANSFORMATION_SPLIT_SIZE){
			final IStoreFormat storeFormat = this.schema.getMetadata().getDatastoreSchemaFormat().getStoreFormat(storeId);
			final IWritableByteRecordBlock block = new AppendOnlyRecordBlock(keys.size(), storeFormat.getRecordFormat());
			transformToKeyRecords(storeId, storeFormat.getKeyFields(), keys, block, 0);
			this.removeRecords(storeId, block);
		}
		else{
			final List<Object[]> tuplesList = (keys instanceof List) ? (List<Object[]>) keys : new ArrayList<>(keys);
			final Collection<IByteRecordBlock> blocks = TransformTupleAction.transformTuples(this, tuplesList, true, storeId, ForkJoinTask.inForkJoinPool() ? null : QFSPools.commonPool(), TUPLES_TRANSFORMATION_SPLIT_SIZE);

			for(final IByteRecordBlock block : blocks){
				this.removeRecords(storeId, block);
			}
		}

	}

	/**
	 * Call back to implement storage specific constraints
	 * @throws UnsupportedOperationException if the records cannot be deleted from the store.
	 * for instance if there is no primary key.
	 * Default implementation rejects deletion on stores with no key.
	 */
	protected void checkCanRemoveRecordsFromStore(final int storeId) throws UnsupportedOperationException{
		final IStoreFormat storeFormat = this.schema.getMetadata().getDatastoreSchemaFormat().getStoreFormat(storeId);
		if (storeFormat.getKeyFields().length == 0) {
			throw new UnsupportedOperationException("Deletions by key are not supported in the store " + storeFormat.getStoreName()
					+ " because it has no key. Please use removewhere() instead.");
		}
	}

	/**
	 * Checks run before any change: condition validity, writable base store, and that the
	 * condition reads no writable store. The dictionary is logged first, then the removal is run
	 * as partition drops when the condition allows it, else as a delete query selecting every
	 * field of the store, and then the removal is logged.
	 */
	@Override
	public void removeWhere(String storeName, ICondition condition)
			throws NoTransactionException, DatastoreTransactionException {

		checkValidity(storeName, condition);

		final IMultiVersionStore store = schema.getStore(storeName);

		checkWritable(store.getMetadata().getId());
		checkConditionStores(storeName, condition);

		final int storeId = store.getMetadata().getId();
		final long storeTransactionId = this.getSchemaTransactionManager().getStoreTransactionId(storeId);

		this.logWriteException = logDictionary(this.schema);
		if ( this.logWriteException != null ) {
			throw new DatastoreTransactionException(this.logWriteException);
		}

		// Try to account for partitions where condition in entirely verified
		if (!tryExecuteAsDropPartitions(store, condition)) {
			this.schemaTransactionManager.deleteWhere(store.getMetadata().getId(), getQuery(storeName, condition));
		}

		this.logWriteException = logRemoveWhere(storeId, storeTransactionId, condition);
		if ( this.logWriteException != null ) {
			throw new DatastoreTransactionException(this.logWriteException);
		}
	}

    /**
     * Returns the base store id plus the store each "/"-separated expression resolves to from the
     * base store's metadata; the result is a set, so repeated stores appear once.
     */
    public static TIntCollection extractStoresIdsFromFields(IMultiVersionDatastoreSchema schema, int baseStoreId, List<String> selectedFieds){
        final TIntCollection storeIds = new QIntSet(-1);
        storeIds.add(baseStoreId);

        final IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> storeGraph = schema.getStoreGraph();
        final IMultiVersionStore baseStore = storeGraph.get(schema.getMetadata().getStoreMetadata(baseStoreId).getName());

        for (final String selectedExpression : selectedFieds) {
            final String[] path = selectedExpression.split("/");
            storeIds.add(SchemaHelper.getStoreMetadata(baseStore.getMetadata(), path).getId());
        }

        return storeIds;
    }

	/**
	 * Validates the condition and requires a writable base store. It then gathers every store
	 * reached by the selected fields or the condition's fields, the base store included. Those
	 * stores are marked non-writable for the length of the update and restored afterwards even
	 * when it fails. Only then are the dictionary and the update-where logged.
	 */
	@Override
	public void updateWhere(ISelection selection, ICondition condition,
			final IUpdateWhereProcedure updateWhereProcedure) throws DatastoreTransactionException {

		// Check condition validity
		final String selectedBaseStoreName = selection.getBaseStore();
		checkValidity(selectedBaseStoreName, condition);

		final List<String> selectedFieldsExpressions = new ArrayList<String>();
		for ( ISelectionField selectionField : selection.getFields() ) {
			selectedFieldsExpressions.add(selectionField.getExpression());
		}

		final int baseStoreId = schema.getStore(selectedBaseStoreName).getMetadata().getId();

		// Check the base store is writable
		checkWritable(baseStoreId);

		// The condition's fields are added to the selection's so that stores read only by the
		// condition are also covered.
		final List<String> fieldsToBeFlushed = new ArrayList<String>(selectedFieldsExpressions);
		for (final String fieldInCondition : condition.getFields()){
			fieldsToBeFlushed.add(fieldInCondition);
		}

		// collect ids of stores that might be read or written concurrently, and all their dependencies.
		final TIntList dependantStoresIds = new TIntArrayList(extractStoresIdsFromFields(schema, baseStoreId, fieldsToBeFlushed));

		// keep current values of dependant stores
		final  boolean[] oldState = markStoresWritable(dependantStoresIds, new boolean[dependantStoresIds.size()]);

		try {
			// Execute the update where operation on the schema
			this.schemaTransactionManager.updateWhere(
					baseStoreId,
					getQuery(selectedBaseStoreName, condition, selectedFieldsExpressions),
					updateWhereProcedure,
					selectedFieldsExpressions, dependantStoresIds.toArray(new int[dependantStoresIds.size()]));
		}
		finally {
			//restore state
			markStoresWritable(dependantStoresIds, oldState);
		}

		// Log the dictionary first
		this.logWriteException = logDictionary(this.schema);
		if( this.logWriteException != null ) {
			throw new DatastoreTransactionException(this.logWriteException);
		}

		// Log the update where
		this.logWriteException = logUpdateWhere(this.schemaTransactionManager, baseStoreId, selectedFieldsExpressions,
				condition, updateWhereProcedure);

		if ( this.logWriteException != null ) {
			throw new DatastoreTransactionException(this.logWriteException);
		}
	}

	/**
	 * Registers on the schema manager with a compiled query, then logs. Registration comes first,
	 * so a logging failure is reported after the trigger is already in place; no transaction check
	 * is made here.
	 */
	@Override
	public void registerCommitTimeUpdateWhereTrigger(String triggerName,
			int priority,
			ISelection selection,
			ICondition condition,
			final IUpdateWhereProcedure updateWhereProcedure)
					throws DatastoreTransactionException {
		final String baseStore = selection.getBaseStore();

		final List<String> selectedFieldsExpressions = new ArrayList<String>();
		for ( ISelectionField selectionField : selection.getFields() ) {
			selectedFieldsExpressions.add(selectionField.getExpression());
		}

		final int baseStoreId = schema.getStore(baseStore).getMetadata().getId();

		// Register the trigger on the schema
		this.schemaTransactionManager.registerCommitTimeUpdateWhereTrigger(triggerName, priority, baseStoreId,
				getQuery(baseStore, condition, selectedFieldsExpressions), updateWhereProcedure,
				selectedFieldsExpressions);

		// Log the trigger registration
		final LogWriteException e = logRegisterUpdateWhereTrigger(triggerName, priority, false, baseStoreId, selectedFieldsExpressions,
				condition, updateWhereProcedure);
		if ( e != null ) {
			throw new DatastoreTransactionException("Could not log register update where trigger.", e);
		}
	}

	/**
	 * Same as the commit-time case, except that the query is passed as an uncompiled RecordQuery
	 * and the log entry carries the insertion-time flag. Selected fields of these triggers are
	 * what startTransaction later checks for reference paths.
	 */
	@Override
	public void registerInsertionTimeUpdateWhereTrigger(String triggerName,
			int priority,
			ISelection selection,
			ICondition condition,
			final IUpdateWhereProcedure updateWhereProcedure)
					throws DatastoreTransactionException {
		final String baseStore = selection.getBaseStore();

		final List<String> selectedFieldsExpressions = new ArrayList<String>();
		for ( ISelectionField selectionField : selection.getFields() ) {
			selectedFieldsExpressions.add(selectionField.getExpression());
		}

		final int baseStoreId = schema.getStore(baseStore).getMetadata().getId();

		// Register the trigger on the schema
		this.schemaTransactionManager.registerInsertionTimeUpdateWhereTrigger(triggerName, priority, baseStoreId,
				new RecordQuery(baseStore, condition, selectedFieldsExpressions), updateWhereProcedure);

		// Log the trigger registration
		final LogWriteException e = logRegisterUpdateWhereTrigger(triggerName, priority, true, baseStoreId, selectedFieldsExpressions,
				condition, updateWhereProcedure);
		if ( e != null ) {
			throw new DatastoreTransactionException("Could not log register update where trigger.", e);
		}
	}

	@Override
	public void unregisterInsertionTimeUpdateWhereTrigger(
			String storeName, String triggerName)
					throws DatastoreTransactionException {
		this.unregisterUpdateWhereTrigger(storeName, triggerName, true);
	}

	@Override
	public void unregisterCommitTimeUpdateWhereTrigger(String storeName, String triggerName)
			throws DatastoreTransactionException {
		this.unregisterUpdateWhereTrigger(storeName, triggerName, false);
	}

	/**
	 * Resolves the store id by name, unregisters on the schema manager, then logs; a logging
	 * failure is thrown after the trigger is already removed.
	 */
	protected void unregisterUpdateWhereTrigger(
			String storeName, String triggerName, boolean insertionTimeTrigger)
					throws DatastoreTransactionException {
		int storeId = schema.getStore(storeName).getMetadata().getId();

		this.schemaTransactionManager.unregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);

		final LogWriteException e = logUnregisterUpdateWhereTrigger(storeId, triggerName, insertionTimeTrigger);
		if ( e != null ) {
			throw new DatastoreTransactionException(e);
		}
	}


	/**
	 * Starts its own transaction on every store, skipping the insertion-time trigger check,
	 * reverts and commits.
	 */
	@Override
	public IDatastoreSchemaTransactionInformation revertToVersion(IDatastoreVersion targetVersion)
			throws DatastoreTransactionException {
		return this.revertToVersion(targetVersion.getSchema(), true, true);
	}

	/**
	 * With start false a transaction must already be bound to the thread, since its id is read
	 * from the ThreadLocal. A runtime failure during the revert rolls back only the schema
	 * manager's transaction; the ThreadLocal, flags and locks are left to the caller. With commit
	 * false the revert stays pending and null is returned.
	 */
	protected IDatastoreSchemaTransactionInformation revertToVersion(IDatastoreSchemaVersion targetVersion, boolean start, boolean commit)
			throws DatastoreTransactionException {
		final long transactionId = start ? this.startTransaction(true) : this.current.get().getId();

		try {
			this.schemaTransactionManager.revertToVersion(targetVersion);
		} catch (RuntimeException e) {
			this.schemaTransactionManager.rollbackTransaction(transactionId);
			throw e;
		}

		this.logWriteException = logRevertToVersion(targetVersion);

		if ( this.logWriteException != null ) {
			throw new DatastoreTransactionException(this.logWriteException);
		}

		if(commit){
			return this.commitTransaction();
		}

		return null;
	}

	/**
	 * All validation errors go into one builder and are thrown together as one
	 * InvalidQueryException.
	 */
	protected void checkValidity(String storeName, ICondition condition) throws InvalidQueryException {
		final IDatastoreSchemaMetadata metaData = this.schema.getMetadata();
		final QueryValidator validator = new QueryValidator(metaData);
		final InvalidQueryExceptionBuilder exceptionBuilder = new InvalidQueryExceptionBuilder(storeName, metaData);
		validator.validateCondition(storeName, exceptionBuilder, condition);
		if (exceptionBuilder.containsErrors()) {
			throw exceptionBuilder.buildException();
		}
	}

	/**
	 * Without an explicit selection the query selects every field of the store.
	 */
	protected ICompiledQuery getQuery(String storeName, ICondition condition) {
		return getQuery(storeName, condition, StoreUtils.getFieldNames(this.schema, storeName));
	}

	protected ICompiledQuery getQuery(String storeName, ICondition condition, List<String> selectedFieds) {
		return DatastoreQueryHelper.getQuery(this.schema, storeName, condition, selectedFieds);
	}

	/**
	 * A constant TRUE condition drops partitions with an empty field-to-value map. Otherwise the
	 * condition is turned into dictionary positions per partitioning field and every combination
	 * is dropped. False means the condition cannot be expressed this way and the caller falls back
	 * to a delete query.
	 */
	protected boolean tryExecuteAsDropPartitions(IMultiVersionStore store, ICondition removeWhereCondition) throws DatastoreTransactionException {

		if (BaseConditions.isConstantCondition(removeWhereCondition, ImplementationCode.TRUE)) {
			this.schemaTransactionManager.dropPartitions(store.getMetadata().getId(), new TIntIntHashMap(0));
			return true;
		} else {
			final IIntIntMultiMap<TIntList> valuesByField = new IntIntArrayListMultiMap(-1);

			if ( computeDropCondition(store, removeWhereCondition, valuesByField) ) {
				final int[] fields = valuesByField.keys();
				final TIntList[] values = valuesByField.values(new TIntList[0]);

				this.dropPartitions(store.getMetadata().getId(), fields, values, new int[fields.length], 0);

				return true;
			}
		}
		return false;
	}

	/**
	 * Recursively drops the Cartesian product of the value lists; currentValue is shared and
	 * overwritten at each depth. Example: fields [2, 5] with values [[10, 11], [7]] drop {2:10,
	 * 5:7} then {2:11, 5:7}. The checked exception is wrapped because TIntProcedure cannot throw
	 * it.
	 */
	protected void dropPartitions(final int storeId, final int [] fields, final TIntList[] valueSets, final int [] currentValue, final int pos) throws DatastoreTransactionException {

		if (pos == fields.length) {
			this.schemaTransactionManager.dropPartitions(storeId, new QIntIntHashMap(fields, currentValue));
		} else {
			valueSets[pos].forEach(new TIntProcedure() {

				@Override
				public boolean execute(int value) {
					currentValue[pos] = value;
					try {
						dropPartitions(storeId, fields, valueSets, currentValue, pos + 1);
						return true;
					} catch (DatastoreTransactionException e) {
						throw new QuartetRuntimeException(e);
					}
				}
			});
		}
	}

	protected boolean computeDropCondition(IMultiVersionStore store, ICondition removeWhereCondition, IIntIntMultiMap<TIntList> valuesByField) {

		// Only constant conditions qualify; anything else makes the whole removal a query delete.
		if (!(removeWhereCondition instanceof IConstantCondition)) {
			return false;
		}

		final IConstantCondition ccd = (IConstantCondition) removeWhereCondition;
		final Records.IDictionaryProvider dictionaries = this.schema.getDictionaries().getStoreDictionaries(store.getMetadata().getId());

		int fid = -1;
		IDictionary<Object> dic = null;
		// A single-field condition must name a field that is partitioned by value and not already
		// used in the condition; the field's dictionary is then kept for EQ and IN.
		if (ccd.getFields().length == 1) {
			fid = StoreUtils.getFieldIndex(store.getMetadata().getStoreFormat(), ccd.getFields()[0]);
			if (fid == -1 || !store.getMetadata().getPartitioning().isPartitionedByValue(fid)) {
				return false;
			}

			if (valuesByField.containsKey(fid)) {
				// Same field used twice in condition, bail out
				return false;
			}

			dic = (IDictionary<Object>) dictionaries.getDictionary(fid);
		}

		switch (ccd.getImplementationCode()) {
		// AND qualifies only when every child does, so the child results accumulate in
		// valuesByField.
		case AND:
			for (ICondition child : ccd.getSubConditions()) {
				if (!computeDropCondition(store, child, valuesByField)) {
					return false;
				}
			}
			return true;
		// EQ adds the operand's dictionary position. Example: operand at position 4 on field 2
		// adds 2 -> 4. A negative position means no record holds the value, so false is returned.
		case EQ:
		{
			int pos = dic.getPosition(ccd.getOperand());
			if (pos >= 0) {
				valuesByField.putValue(fid, pos);
			} else {
				// Value does not even exist. No drop anyway.
				return false;
			}
			return true;
		}
		// IN keeps only operands present in the dictionary, since absent ones match no record;
		// with none present false is returned.
		case IN:
		{
			TIntArrayList dictionarizedValues = new TIntArrayList();
			for (Object value : QfsCollections.castToSet(ccd.getOperand())) {
				int pos = dic.getPosition(value);
				if (pos > -1) {
					dictionarizedValues.add(pos);
				}
			}
			if (dictionarizedValues.size() > 0) {
				valuesByField.put(fid, dictionarizedValues);
			} else {
				// No value exists. No drop anyway.
				return false;
			}
			return true;
		}
		default:
			return false;
		}
	}

	/**
	 * Maps each field name to its index and each value to its dictionary position. Example: value
	 * "A" in field 2 at position 17 gives {2: 17}. An unknown store or a field not partitioned by
	 * value throws, while a value missing from the dictionary makes the whole result null.
	 */
	public static TIntIntMap getDictionizedValueMap(IMultiVersionDatastoreSchema schema, String storeName, Collection<? extends Map.Entry<String, Object>> valuesByField) {
		final IMultiVersionStore baseStore = schema.getStore(storeName);
		if(baseStore == null){
			throw new IllegalArgumentException("Could not find store " + storeName);
		}
		final Records.IDictionaryProvider dictionaries = schema.getDictionaries().getStoreDictionaries(storeName);

		final IPartitioning partitioning = baseStore.getMetadata().getPartitioning();
		final int[] fieldIndexes = new int[valuesByField.size()];

		final TIntIntMap dictionizedMap = new TIntIntHashMap();

		int i = 0;
		for(Map.Entry<String, Object> e : valuesByField){
			fieldIndexes[i] = baseStore.getMetadata().getStoreFormat().getRecordFormat().getFieldIndex(e.getKey());
			if(!partitioning.isPartitionedByValue(fieldIndexes[i])){
				throw new IllegalArgumentException("The field " + e.getKey() + " is not a partitioned by value.");
			}

			final IDictionary<Object> dic = (IDictionary<Object>) dictionaries.getDictionary(fieldIndexes[i]);
			final int dictionizedValue = dic.getPosition(e.getValue());

			if(dictionizedValue < 0){
				//does not exists..
				return null;
			}
			else{
				dictionizedMap.put(fieldIndexes[i], dictionizedValue);
			}
			i++;
		}

		return dictionizedMap;
	}

	/**
	 * Conditions may read other stores through "/" paths, but not any store currently writable;
	 * fields with no "/" are in the base store and allowed.
	 */
	protected void checkConditionStores(String baseStoreName, ICondition condition) throws IllegalArgumentException {
		final String[] fields = condition.getFields();
		final IMultiVersionStore baseStore = schema.getStore(baseStoreName);
		for(String field : fields){
			String[] fieldSplit = field.split("/");
			if(fieldSplit.length > 1){
				final IStoreMetadata storeRead = SchemaHelper.getStoreMetadata(baseStore.getMetadata(), fieldSplit);
				if(this.writableStores[storeRead.getId()].get()){
					throw new IllegalArgumentException("Condition " + condition + " reads in store " + storeRead.getName() +
							" which can be written in this transaction, this is forbidden.");
				}
			}
		}
	}

	/**
	 * Records are removed one by one through the schema manager; as in addRecords, a log failure
	 * is stored for the next prepare step instead of thrown.
	 */
	@Override
	public void removeRecords(int storeId, IByteRecordBlock records)
			throws NoTransactionException {

		checkWritable(storeId);
		final long storeTransactionId = getSchemaTransactionManager().getStoreTransactionId(storeId);

		// Remove
		this.removeTimer.start();
		for ( final IByteRecord record : records ) {
			getSchemaTransactionManager().removeRecord(storeId, record);
		}

		final LogWriteException removeLogException = logRemoveRecords(
				storeTransactionId,
				storeId,
				records);
		if ( removeLogException != null ) {
			this.logWriteException = removeLogException;
		}
		this.removeTimer.stop();
		this.removedRecordsMonitor.record(records.size());
	}

	/**
	 * Returns without work when already stopped or after a log failure. Otherwise it rolls back
	 * the calling thread's transaction if there is one, since NoTransactionException is ignored
	 * and other threads' transactions are not touched. Base-class stop errors are collected in the
	 * reference and thrown wrapped.
	 */
	@Override
	public void stop() throws DatastoreTransactionException {
		if ( this.stopped ) {
			return;
		}

		if(this.logWriteException != null) {
			return;
		}

		final AtomicReference<LogWriteException> stopLogException = new AtomicReference<LogWriteException>();
		try {
			this.rollbackTransaction();
		} catch(NoTransactionException e) {
			/* Intentionally ignored */
		}
		super.stop(stopLogException);

		final LogWriteException ex = stopLogException.get();

		if ( ex != null ) {
			throw new DatastoreTransactionException("Could not stop transaction manager.", ex);
		}

	}

	/**
	 * Marker bound to the ThreadLocal during a maintenance operation: no schema, id -1 and no
	 * writable or locked stores, so checkWritable rejects changes and commitTransaction refuses
	 * it.
	 */
	private class MaintenanceOperationInformation extends DatastoreSchemaTransactionInformation {
	    public MaintenanceOperationInformation() {
	        super(null, -1, null, false, new int[0], new int[0]);
	    }
	}

	@JmxAttribute(desc = "The time that took the last transaction (in ms)")
	public Long getLatestTransactionTime() {
		// Indicator keys are read from the monitor by name; each getter returns whatever object
		// the monitor holds, cast to the declared type.
		return (Long) this.transactionMonitor.getIndicator("LATEST");
	}

	@JmxAttribute(desc = "The average time of the transactions (in ms)")
	public Double getAvgTransactionTime() {
		return (Double) this.transactionMonitor.getIndicator("AVG");
	}

	@JmxAttribute(desc = "The number of transactions")
	public Long getNumberTransactions() {
		return (Long) this.transactionMonitor.getIndicator("COUNT");
	}

	@JmxAttribute(desc = "The total added or updated records")
	public Long getAddedOrUpdatedRecords() {
		return (Long) this.addedRecordsMonitor.getIndicator("TOTAL");
	}

	@JmxAttribute(desc = "The total removed records (not taking into account the remove where)")
	public Long getRemovedRecords() {
		return (Long) this.removedRecordsMonitor.getIndicator("TOTAL");
	}

	/**
	 * Total added records over total recorded commit milliseconds, times 1000. Example: 5,000
	 * records over 2,000 ms give 2,500 records per second. The time is commit time only, as
	 * transactionMonitor records nothing else; null when either total is missing.
	 */
	@JmxOperation(desc = "The overall add speed (records per second)", params = {})
	public Double addSpeed() {
		final Long totalTransactionTime = (Long) this.transactionMonitor.getIndicator("TOTAL");
		final Long records = getAddedOrUpdatedRecords();
		if(totalTransactionTime != null && records != null){
			return ((double) records / (double) totalTransactionTime) * 1000.0;
		}

		return null;
	}

	@JmxOperation(desc = "The overall remove speed (records per second)", params = {})
	public Double removalSpeed() {
		// Same formula with removed records; remove-where deletions are not counted.
		final Long totalTransactionTime = (Long) this.transactionMonitor.getIndicator("TOTAL");
		final Long records = getRemovedRecords();
		if(totalTransactionTime != null && records != null){
			return ((double) records / (double) totalTransactionTime) * 1000.0;
		}

		return null;
	}

	/**
	 * Performs asynchronously the transformation of tuple into a byte record block
	 */
	public static class TransformTupleAction extends BoundedAction {

		/** The parent transaction manager */
		protected final ITransactionManager transactionManager;

		/** The arrays of tuples that should be converted to record */
		protected final List<Object[]> tuples;

		/** Whether or not the tuples are for deletion by key */
		protected final boolean forRemoval;

		/** The destination store id */
		protected final int storeId;

		/** For each split, the byte record block resulting from the conversion of the tuples  */
		protected final SortedMap<Integer, IByteRecordBlock> blocksToInsert;

		/**
		 * The splitting range is 0 to tuples.size(), cut by batchSize; blocksToInsert is a TreeMap
		 * so results come back ordered by range start.
		 */
		public TransformTupleAction(ITransactionManager transactionManager,  List<Object[]> tuples, int numTuples, boolean forRemoval, int storeId, int batchSize) {
			super(tuples.size(), batchSize);
			this.transactionManager = transactionManager;
			this.tuples = tuples;
			this.forRemoval = forRemoval;
			this.storeId = storeId;
			this.blocksToInsert = new TreeMap<>();
		}

		/**
		 * Converts one range [from, to) into its own block through the manager's
		 * transformToRecords, so a subclass override applies to each split. The block is stored
		 * under its start index; the map is synchronized because ranges run on several threads,
		 * and a second block for the same start is an error.
		 */
		protected void execute(int from, int to) throws Exception {
			final int numRecords = to - from;
			if(numRecords == 0){
				return;
			}

			final IStoreFormat storeFormat = this.transactionManager.getMetadata().getDatastoreSchemaFormat().getStoreFormat(this.storeId);
			final IWritableByteRecordBlock block = new AppendOnlyRecordBlock(numRecords, storeFormat.getRecordFormat());

			this.transactionManager.transformToRecords(storeFormat, this.forRemoval, this.tuples.subList(from, to), block, 0);

			synchronized(this.blocksToInsert){
				if(this.blocksToInsert.put(from, block) != null){
					throw new IllegalStateException("Multiple contributions to index " + from);
				}
			}
		}

		/**
		 * A null pool runs the task in the calling thread's context, which addAll and removeAll
		 * choose when already inside a fork-join pool. The blocks are returned in ascending start
		 * index order.
		 */
		public static final Collection<IByteRecordBlock> transformTuples(ITransactionManager transactionManager, List<Object[]> tuples, boolean forRemoval, int storeId, ForkJoinPool pool, final int batchSize){
			final TransformTupleAction action = new TransformTupleAction(transactionManager, tuples, tuples.size(), forRemoval, storeId, batchSize);
			final RecursiveBoundedAction task = new RecursiveBoundedAction(action);
			if(pool != null) {
				pool.invoke(task);
			}
			else {
				task.invoke();
			}
			return action.blocksToInsert.values();
		}

	}

	@Override
	public TransactionQueryRunner getQueryRunner() {
		// The runner gets the writable-store flags along with the schema.
		return new TransactionQueryRunner(this.getSchemaTransactionManager().getDatastoreSchema(), this.writableStores);
	}

}
