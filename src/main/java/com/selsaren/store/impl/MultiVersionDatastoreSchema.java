package com.selsaren.store.impl;

import com.activeviam.lic.impl.ActiveViamLicense;
import com.activeviam.lic.impl.Licensing;
import com.selsaren.dic.IDictionaryBank;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.DictionaryBank;
import com.selsaren.dic.impl.SchemaDictionaryProvider;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.LicenseRuntimeException;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.impl.AMultiVersion;
import com.selsaren.multiversion.impl.BranchInfo;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.squash.ISquashableStoreVersion;
import com.selsaren.plan.ITransactionOperation;
import com.selsaren.plan.impl.TransactionPlan;
import com.selsaren.plan.impl.TransactionPlanner;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.ISquashableDatastoreSchemaVersion;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreAction;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.log.IDeleteEpochLogHandler;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.query.plan.impl.DatastoreQueryMonitor;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.ref.IReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.IReferenceVersion;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.IFavoredCompositeSelection;
import com.selsaren.store.selection.IFavoredContinuousCompositeSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.selection.impl.CompositeSelection;
import com.selsaren.store.selection.impl.ContinuousCompositeSelection;
import com.selsaren.store.selection.impl.ContinuousSelection;
import com.selsaren.store.selection.impl.FavoredContinuousCompositeSelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionInformation;
import com.selsaren.util.impl.CompletionSync;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IMultiVersionDatastoreSchema} managing a set of
 * {@link IMultiVersionStore stores}, their {@link IMultiVersionReference references} and the
 * listeners registered on them.
 *
 */
public class MultiVersionDatastoreSchema extends
        AMultiVersion<DatastoreSchemaVersion> implements IMultiVersionDatastoreSchema {

	/** Class logger */
	private static final Logger LOG = MessagesDatastore
            .getLogger(MultiVersionDatastoreSchema.class);

    protected final IDatastoreSchemaMetadata datastoreSchemaMetadata;

	/** Manager of the {@link IDictionary dictionaries} maintained by the datastore */
	protected final IDictionaryManager dictionaryManager;

	/** The graph of {@link IMultiVersionStore stores} and {@link IMultiVersionReference references} managed by the datastore */
	protected final IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> graph;

	/** Internal map containing stores information */
	protected final IMultiVersionStore[] stores;

	/** List of listeners registered in this datastore */
	protected final List<IContinuousCompositeSelection> listeners;

	/** Transaction planner generating transaction plans for each accepted listeners combination */
	protected TransactionPlanner transactionPlanner;

	/** Initial query plan */
	protected List<ITransactionOperation> initialPlan;

	/** Incremental query plans */
	protected List<ITransactionOperation> incrementalPlan;

	/** Keys are {@link IMultiVersionStore} ids - Values are
	 * list of listeners to transaction start on these stores */
	protected final AtomicReferenceArray<IContinuousCompositeSelection[]> continuousSelectionsPerStore;

	/** Memory sharing for all the datastore {@link IDictionary dictionaries}, used by all the stores present in this datastore */
	protected final IDictionaryBank dictionaryBank;

	/** Provider for the dictionaries of all the stores and fields present in this datastore. */
	protected final ISchemaDictionaryProvider dictionaryProvider;

    /** Epoch manager used for managing the epochs in the datastore */
    protected final IAdvancedEpochManager epochManager;

    /** History of all the {@link DatastoreVersion} recorded when committing the datastore. */
	protected final IVersionHistory<ISquashableDatastoreSchemaVersion> versionHistory;

    /** Callback for forcing deletion of a given epoch */
    protected final IDeleteEpochLogHandler logHander;

    /** Epoch to compress */
    protected final AtomicLong limitEpoch = new AtomicLong(0);

    /** Atomic counter on the number of transaction declared but not committed on this datastore */
    protected final AtomicInteger currentTransactions;

    /** The identifiers of all the stores depending on (have an impact on) a given store (includes the given store). */
    protected final int[][] reachedStores;

    /** A collection of all the identifiers of the stores in this datastore */
	protected final int[] allStoresIds;

	/** Initial and empty version of the datastore */
	protected final ISquashableDatastoreSchemaVersion emptyVersion;

	/** Action to flush the pending transaction of stores */
	protected static final IStoreAction FLUSH_STORE_ACTION = new IStoreAction() {

		@Override
		public void submit(final CountedCompleter<?> sync, final IMultiVersionStore target) {
			final IStoreTransaction t = target.getTransaction();
			if (null != t) {
				t.flushStore(sync);
			}
		}
	};

	/** Action to roll back stores */
	protected static final IStoreAction ROLLBACK_ACTION = new IStoreAction() {

		@Override
		public void submit(final CountedCompleter<?> sync, final IMultiVersionStore target) {
			target.rollback();
		}
	};

	/** Action to destroy stores */
	protected static final IStoreAction DESTROY_ACTION = new IStoreAction() {

		@Override
		public void submit(final CountedCompleter<?> sync, final IMultiVersionStore target) {
			target.destroy();
		}
	};

	/** Datastore query monitor for monitoring all the query plans executed on this datastore. */
	protected final IDatastoreQueryMonitor queryMonitor;

    /**
	 * Constructor
	 *
	 * @param stores the stores in the datastore
	 * @param storeGraph the {@link IMultiVersionStore stores} and {@link IMultiVersionReference}
	 * @param dictionaryManager manager containing all the {@link IDictionary} managed by this datastore
	 * @param epochManager the epoch manager used to manage the epochs at epoch-level
	 * @param logHandler callback for forcing deletion of a given epoch
	 */
	public MultiVersionDatastoreSchema(
            final IMultiVersionStore[] stores,
            final IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> storeGraph,
            final IDictionaryManager dictionaryManager,
            final IAdvancedEpochManager epochManager,
            final IDeleteEpochLogHandler logHandler
	) {
        // check license
        final ActiveViamLicense license = Licensing.getLicense();
        // Without a valid license, or with the datastore component disabled, only schemas with
        // zero or one store are accepted. Any multi-store schema then fails here, before any field
        // is assigned.
        if (!Licensing.checkLicence() || !(license.getDatastoreEnabled() || stores.length <= 1)) {
            throw new LicenseRuntimeException(
                "Check that your license is correctly installed and it enables the 'datastore' component."
                    + " If not, only one store can be defined in the schema, instead of " + stores.length);
        }

		this.stores = stores;
		this.dictionaryManager = dictionaryManager;
		this.epochManager = epochManager;
		// Commit handler
		this.logHander = logHandler;
        this.listeners = Collections.synchronizedList(new LinkedList<IContinuousCompositeSelection>());

        this.continuousSelectionsPerStore = new AtomicReferenceArray<IContinuousCompositeSelection[]>(this.stores.length);

        // Datastore metadata
		final StoreFormat[] storeFormats = new StoreFormat[this.stores.length];
		for (int i = 0; i < storeFormats.length; i++) {
			storeFormats[i] = (StoreFormat) this.stores[i].getMetadata().getStoreFormat();
        }
        this.graph = storeGraph;
		this.initialPlan = new LinkedList<>();
		this.incrementalPlan = new LinkedList<>();

		the_dictionaries_creation:
		{
			int dictionaryId = 0;
			// dictionaryOffsets[storeId] is the global index of that store's first field
			// dictionary in the bank. For example, stores with 3, 2 and 4 fields give offsets {0,
			// 3, 5} and 9 dictionaries in all.
			final int[] dictionaryOffsets = new int[stores.length];
			final List<IWritableDictionary<?>> fieldDictionaries = new ArrayList<>();
			for (int storeId = 0; storeId < stores.length; storeId++) {
				dictionaryOffsets[storeId] = dictionaryId;
				// getDictionaries reads this.stores and this.dictionaryManager, so both must be
				// assigned before this loop runs.
				final IWritableDictionary<?>[] dictionaries = this.getDictionaries(storeId);
				for (int fieldId = 0; fieldId < dictionaries.length; fieldId++) {
					fieldDictionaries.add(dictionaries[fieldId]);
					dictionaryId++;
				}
			}
			this.datastoreSchemaMetadata = new DatastoreSchemaMetadata(
				new DatastoreSchemaFormat(storeFormats),
				dictionaryOffsets,
				createMetadataGraph(storeGraph)
			);
			// The bank's array order must match dictionaryOffsets: stores in id order, then fields
			// in field order within each store.
			this.dictionaryBank = new DictionaryBank(fieldDictionaries.toArray(new IWritableDictionary[0]));
			this.dictionaryProvider = new SchemaDictionaryProvider(this.datastoreSchemaMetadata, this.dictionaryBank);
        }
        /** Atomic counter initialization */
		this.currentTransactions = new AtomicInteger(0);
        // reachedStores must exist before recomputePlans, because recomputeListenersPerStore
        // indexes into it.
        this.reachedStores = computeReachedIds(storeGraph);
		this.queryMonitor = new DatastoreQueryMonitor();
        // The planner receives this object while construction is still in progress. The fields it
        // might read (metadata, graph, stores) are all assigned above.
        this.transactionPlanner = new TransactionPlanner(this);
        // This fills continuousSelectionsPerStore with an array for every store. Until then the
        // slots are null, and getContinuousSelectionsToNotify would fail on them.
        this.recomputePlans();

		this.allStoresIds = new int[this.stores.length];
		for (int i = 0; i < this.allStoresIds.length;i++) {
			this.allStoresIds[i] = i;
        }

        // The first version is built at the initial epoch from each store's most recent version,
        // before any commit has happened.
        DatastoreSchemaVersion head = createNewVersion(Epoch.INITIAL_EPOCH);
        // The history is created only after metadata, plans and store ids are ready, since it
        // receives this schema.
        final IVersionHistory<ISquashableDatastoreSchemaVersion> versionHistory = epochManager.createVersionHistory(this, logHander, null);
        versionHistory.record(head);
        setLatest(head);
        this.versionHistory = versionHistory;
		// The same object is both the first recorded head and the fixed initial version returned
		// by getInitialVersion.
		this.emptyVersion = head;
	}

	@Override
	public IDatastoreSchemaMetadata getMetadata() {
		return this.datastoreSchemaMetadata;
	}

	/**
	 * @return the epoch manager used to manage the epochs in this version
	 */
	@Override
    public IAdvancedEpochManager getEpochManager() {
		return this.epochManager;
	}

	@Override
	public IVersionHistory<? extends ISquashableDatastoreSchemaVersion> getVersionHistory() {
		return this.versionHistory;
	}

	@Override
	public IDictionaryBank getDictionaryBank() {
		return this.dictionaryBank;
	}

	@Override
	public IDictionaryManager getDictionaryManager() {
		return this.dictionaryManager;
	}

	@Override
	public ISquashableDatastoreSchemaVersion getVersion(final String branch, final long epoch)
			throws AbandonedEpochException {
		return this.versionHistory.getVersion(branch, epoch);
	}

	@Override
	public ISquashableDatastoreSchemaVersion getHead() {
		return getHead(IEpoch.MASTER_BRANCH_NAME);
	}

    @Override
    public Map<String, ? extends IHeadInfo<? extends ISquashableDatastoreSchemaVersion>> getHeads() {
        return versionHistory.getHeads();
	}

	@Override
	public ISquashableDatastoreSchemaVersion getHead(final String branch) throws UnknownBranchException {
		return this.versionHistory.getHead(branch);
	}

	@Override
	public Set<String> getBranches() {
        return BranchInfo.extractBranchNames(versionHistory.getBranches());
    }

	/**
	 * Modifies an {@link IMultiVersionStore} graph so that each store is replaced by one of its
	 * {@link IStoreVersion versions}.
	 *
	 * @param graph the graph to modify
	 * @param storeVersions internal array of the store versions to use
	 *
	 * @return the modified graph
	 */
	protected static <ST extends IStore<ST, ?>, RT extends IReference<ST>> IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> changeGraphStores(
			final IDirectedMultiGraph<String, ST, RT> graph,
			final IStoreVersion[] storeVersions) {
		final IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> result = new DirectedMultiGraph<>();
		for (final Map.Entry<String, ST> entry : graph.entrySet()) {
            final int storeId = entry.getValue().getMetadata().getId();
			// storeVersions is indexed by store id, so it must hold an entry for every store id
			// present in the graph.
			final IStoreVersion storeVersion = storeVersions[storeId];
			result.addNode(entry.getKey(), storeVersion);
		}

		// Nodes are all added first, so that each edge's target name already exists as a node when
		// its edge is added.
		for (final Map.Entry<String, IStoreVersion> entry : result.entrySet()) {
			final IStoreVersion owner = entry.getValue();
			for (final IReferenceVersion rv : owner.getReferences()) {
				// Edges are rebuilt from each store version's own references, not from the source
				// graph's edges.
				result.addEdge(entry.getKey(), rv.getTarget().getMetadata().getName(), rv);
			}
		}
		return result;
	}

	/**
	 * @param graph
	 *            The store and references of which the metadata are to be extracted.
	 *
	 * @return the graph of metadata constructed from the given {@link IMultiVersionStore stores}
	 * and {@link IMultiVersionReference}
	 */
	protected static IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> createMetadataGraph(
            final IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> graph
	) {
		final IDirectedMultiGraph<String, IStoreMetadata, IReferenceMetadata> result = new DirectedMultiGraph<>();
		for (final Map.Entry<String, IMultiVersionStore> entry : graph.entrySet()) {
			final String key = entry.getKey();
			final IMultiVersionStore store = entry.getValue();
			result.addNode(entry.getKey(), store.getMetadata());
			for (final IMultiVersionReference ref : store.getReferences()) {
				result.addEdge(key, ref.getTarget().getMetadata().getName(), ref.getMetadata());
			}
		}

		return result;
	}

	/**
	 * Sends instructions to each {@link IMultiVersionStore store} called by the datastore in order to wipe
	 * out discardable information.
	 *
	 * @param destroyOnly whether to only destroy discarded versions or to remove
	 *        their references
	 */
	@Override
	public void compress(final boolean destroyOnly) {
		// This runs on every store and blocks until every asynchronous discard has completed.
		doForEachStore(this.allStoresIds, new IStoreAction() {

			@Override
			public void submit(final CountedCompleter<?> sync, final IMultiVersionStore target) {
				target.asyncDiscard(sync, destroyOnly);
			}
		});
	}

	@Override
	public IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> getStoreGraph() {
		return this.graph;
	}

	@Override
	public IMultiVersionStore getStore(final int storeId) {
		return this.stores[storeId];
	}

	@Override
	public IMultiVersionStore getStore(final String storeName) {
		return this.stores[this.datastoreSchemaMetadata.getStoreId(storeName)];
	}

	@Override
	public IDatastoreQueryMonitor getQueryMonitor() {
		return this.queryMonitor;
	}

	@Override
	public Collection<IContinuousCompositeSelection> getListeners() {
		return Collections.unmodifiableCollection(this.listeners);
	}

	@Override
	public void fireUpdate(final int[] ids, final boolean full) {
		// The ids become the set of impacted stores. A full update applies them to the initial
		// plan, and any other update to the incremental plan.
		final TIntSet lockedStores = new TIntHashSet(ids);
		if (full) {
			TransactionPlan.applyImpact(this.initialPlan, lockedStores);
		} else {
			TransactionPlan.applyImpact(this.incrementalPlan, lockedStores);
        }
	}

	@Override
	public synchronized IContinuousSelection register(final ISelection view) {
		final ICompositeSelection cSelection = new CompositeSelection(view);
		return new ContinuousSelection(register(cSelection, null));
	}
	@Override
	public synchronized void unregister(final IContinuousSelection selection) {
		selection.stop();
	}

	@Override
	public synchronized IContinuousCompositeSelection register(final ICompositeSelection cSelection, final ITransactionPublishingScheduler partitionScheduler) {
		final IContinuousCompositeSelection ccSelection = createCompositeContinuousSelection(cSelection, partitionScheduler);
		// A favored selection is put at the head of the listener list. The list is rebuilt rather
		// than inserted into, and clear plus addAll on the synchronized list is not atomic, so
		// readers outside this monitor can briefly see it empty.
		if (ccSelection instanceof IFavoredContinuousCompositeSelection) {
			final LinkedList<IContinuousCompositeSelection> result = new LinkedList<>(this.listeners);
			result.addFirst(ccSelection);
			this.listeners.clear();
			this.listeners.addAll(result);
		} else {
			this.listeners.add(ccSelection);
		}

		// Plans and per-store listener arrays are rebuilt on every registration, so each store
		// learns about the new selection.
		recomputePlans();

		/* the selection is registered to all its stores */
		if (this.currentTransactions.get() == 0) {
			// A selection registered while a transaction is in flight is not marked ready here. It
			// is left to become ready by another path.
			ccSelection.isReadyForListen();
		}
		return ccSelection;
	}

	@Override
	public synchronized void unregister(final IContinuousCompositeSelection selection) {
		// Removing a selection that was never registered is an error and leaves the plans
		// unchanged.
		if (!this.listeners.remove(selection)) {
			throw new IllegalStateException("Trying to unregister a non-registered selection: " + selection);
		}

		recomputePlans();
	}

	protected IContinuousCompositeSelection createCompositeContinuousSelection(
			final ICompositeSelection cSelection,
			ITransactionPublishingScheduler partitionScheduler) {
		if (cSelection instanceof IFavoredCompositeSelection) {
			return new FavoredContinuousCompositeSelection(cSelection, this, partitionScheduler);
		} else {
			return new ContinuousCompositeSelection(cSelection, this, partitionScheduler);
		}
	}

	@Override
	public void fireTransactionStarted(final int[] ids, final IDatastoreVersion version, final ITransactionInformation info) {
		// The counter is raised before any listener is notified. Each started transaction must be
		// matched by exactly one commit or rollback notification, which lowers it.
		this.currentTransactions.incrementAndGet();
		final Collection<IContinuousCompositeSelection> listenersToNotify = getContinuousSelectionsToNotify(ids);

		for (final IContinuousCompositeSelection listener : listenersToNotify) {
			listener.transactionStarted(version, info);
		}
	}

	@Override
	public void fireTransactionCommitted(final int[] ids, final IDatastoreVersion datastoreVersion) {
		try {
			final Collection<IContinuousCompositeSelection> listenersToNotify = getContinuousSelectionsToNotify(ids);

			for (final IContinuousCompositeSelection listener : listenersToNotify) {
				listener.transactionCommitted(datastoreVersion);
			}
			// The epoch manager is told about the commit only after every listener has processed
			// it. If a listener throws, onCommit is skipped, but the counter is still lowered.
			this.epochManager.onCommit(datastoreVersion.getEpoch());
		} finally {
			// The decrement is in finally so that a listener failure cannot leave the in-flight
			// count permanently above zero.
			this.currentTransactions.decrementAndGet();
		}
	}

	@Override
	public void fireTransactionRolledback(final int[] ids) {
		try {
			final Collection<IContinuousCompositeSelection> listenersToNotify = getContinuousSelectionsToNotify(ids);
			for (final IContinuousCompositeSelection listener : listenersToNotify) {
				listener.transactionRolledBack();
			}
		} finally {
			this.currentTransactions.decrementAndGet();
		}
	}

	/**
	 * Duplicates across stores are removed, and favored selections come first. With several
	 * favored selections, the one seen last ends up at the front.
	 */
	protected List<IContinuousCompositeSelection> getContinuousSelectionsToNotify(final int[] storeIds) {
		final Set<IContinuousCompositeSelection> check = new HashSet<>();
		final LinkedList<IContinuousCompositeSelection> result = new LinkedList<>();
		for (final int storeId : storeIds){
			// Every slot must have been filled by recomputeListenersPerStore, otherwise this loop
			// dereferences null.
			for (final IContinuousCompositeSelection cs : this.continuousSelectionsPerStore.get(storeId)) {
				if (check.add(cs)){
					//if favored selection then start with it.
					if (cs instanceof IFavoredContinuousCompositeSelection) {
						result.addFirst(cs);
					} else {
						result.addLast(cs);
					}
				}
			}
		}
		return result;
	}

	public IWritableDictionary<?>[] getDictionaries(final int storeId){
		final IMultiVersionStore store = this.stores[storeId];
		final int numberOfFields = store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount();
		final IWritableDictionary<?>[] storage = new IWritableDictionary[numberOfFields];

		// Dictionaries are looked up by store name and field name, in field-id order.
		for (int fieldId = 0; fieldId < store.getMetadata().getStoreFormat().getRecordFormat().getFieldCount(); fieldId++) {
			storage[fieldId] = this.dictionaryManager.getFieldDictionary(store.getMetadata().getName(),
					store.getMetadata().getStoreFormat().getRecordFormat().getFieldName(fieldId));
		}

		return storage;
	}

	/**
	 * Updates the transaction plans for this datastore.
	 */
	protected void recomputePlans() {
		// Both plans are recomputed from the same listener list, then the per-store arrays are
		// refreshed to match it.
		this.initialPlan = this.transactionPlanner.getInitialPlan(this.listeners);
		this.incrementalPlan = this.transactionPlanner.getIncrementalPlan(this.listeners);
		recomputeListenersPerStore();
	}

	/**
	 * Updates the listeners registered on each {@link IStore store} of the datastore.
	 */
	protected void recomputeListenersPerStore() {
		final int numStores = this.stores.length;
		@SuppressWarnings("unchecked")
		final
		Collection<IContinuousCompositeSelection>[] creationListenersPerStore = new Collection[numStores];
		for (int i = 0; i < numStores; i++) {
			creationListenersPerStore[i] = new HashSet<IContinuousCompositeSelection>();
		}
		// A selection is attached to every store reachable from each of its base stores, so
		// changes in dependent stores also notify it.
		for (final IContinuousCompositeSelection cs : this.listeners) {
			for (int id = 0; id < cs.getSelectionCount(); id++) {
				final int[] reacheds = this.reachedStores[cs.getBaseStoreId(id)];
				for (final int reached : reacheds) {
					creationListenersPerStore[reached].add(cs);
				}
			}
		}
		for (int i = 0; i < numStores; i++) {
			// Each slot is replaced with a fresh array, so a concurrent reader sees either the old
			// array or the new one, never a partial one.
			this.continuousSelectionsPerStore.set(i, creationListenersPerStore[i]
					.toArray(new IContinuousCompositeSelection[creationListenersPerStore[i].size()]));
		}
	}

    /**
     * Computes for each stores which stores they propagate to through the
     * graph.
     *
     * @param g the store graph
     *
     * @return the identifiers of all the stores impacted (reached) by each store
     */
    protected static int[][] computeReachedIds(final IDirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> g) {
		// The result is indexed by store id. This assumes the ids run from 0 to size - 1 with no
		// gaps.
		final int[][] result = new int[g.size()][];
		for (final Map.Entry<String, IMultiVersionStore> e : g.entrySet()) {
			final Set<String> included = new HashSet<>();
			// Each store is included in its own reached set. For example, with A referencing B,
			// A's set holds the ids of A and B, while B's holds only B unless B references
			// something.
			included.add(e.getKey());
			included.addAll(g.getReached(included));
			final int[] subResult = new int[included.size()];
			int i = 0;
			for (final String s : included) {
				subResult[i++] = g.get(s).getMetadata().getId();
            }
            result[e.getValue().getMetadata().getId()] = subResult;
        }
        return result;
	}

	/**
	 * Flushes the pending transaction of each given {@link IMultiVersionStore store}, in two passes.
	 */
	@Override
	public void prepareCommit(final int[] storeIds) {
		// The flush is run twice on the same stores. The first pass can leave pending work that
		// only the second pass flushes.
		flushStoresTransactions(storeIds);
        flushStoresTransactions(storeIds);
	}

	@Override
	public void rollback(final int[] storeIds) {
		doForEachStore(storeIds, ROLLBACK_ACTION);
	}

	@Override
	public ISquashableDatastoreSchemaVersion commit(final IEpoch epoch, final int[] storesToCommit) {
		// Every store commit must finish before the new schema version is built, because
		// createNewVersion reads each store's most recent version.
		doForEachStore(storesToCommit, new IStoreAction() {

			@Override
			public void submit(final CountedCompleter<?> sync, final IMultiVersionStore target) {
				target.asyncCommit(sync, epoch);
            }
        });

        /*
         * Create a new DatastoreVersion and update the reference to the latest DatastoreVersion.
         */
		final DatastoreSchemaVersion newVersion = createNewVersion(epoch);
		// Latest is updated before the version is recorded in the history.
		setLatest(newVersion);
		this.versionHistory.record(newVersion);

		// Creating an instance of IDatastoreVersion from the above stores
		return newVersion;
	}

	/**
	 * Creates the {@link IDatastoreVersion new version} of this datastore for the given epoch.
	 *
	 * @param epoch the epoch of the new version.
	 * @return the new version.
	 */
	protected DatastoreSchemaVersion createNewVersion(final IEpoch epoch) {
		// Fetching each store's new version
		final int numStores = this.stores.length;
		final ISquashableStoreVersion[] storeVersions = new StoreVersion[numStores];
		for (int i = 0; i < numStores; i++) {
			final IMultiVersionStore mvStore = getStore(i);
			final ISquashableStoreVersion storeVersion = mvStore.getMostRecentVersion();
            // A store whose latest version is newer than the epoch being built means the commit
            // order is broken, so the build is rejected.
            if (epoch.getId() < storeVersion.getEpochId()) {
				throw new IllegalStateException("When creating version at epoch " + epoch + ", got unexpected " + storeVersion);
            }
            storeVersions[i] = storeVersion;

			// Link references
			if (storeVersion.getEpochId() == epoch.getId()) {
				storeVersion.linkReferences(mvStore.getReferences());
			}
        }
        final IDirectedMultiGraph<String, IStoreVersion, IReferenceVersion> vGraph = changeGraphStores(
                this.graph,
                storeVersions
        );

        final IEpoch newEpoch = this.epochManager.getCurrentEpoch();
		// A mismatch with the epoch manager's current epoch is only logged. The version is still
		// built at the requested epoch.
		if (epoch.getId() != newEpoch.getId()) {
			LOG.log(Level.WARNING, "Commit epoch=" + epoch + ", latest epoch in the epoch manager=" + newEpoch.getId());
		}

		return new DatastoreSchemaVersion(epoch, storeVersions, this.datastoreSchemaMetadata, this.dictionaryProvider, vGraph, this.epochManager, this.queryMonitor);
	}

	/**
	 * Returns the initial, empty, version of the datastore
	 */
	@Override
	public ISquashableDatastoreSchemaVersion getInitialVersion() {
		return this.emptyVersion;
	}

	/**
	 * Run the given task for each store
	 *
	 *
	 * @param ids the ids of the stores to submit the action for
	 * @param action the action
	 */
	protected void doForEachStore(final int[] ids, final IStoreAction action) {
		final CompletionSync sync = new CompletionSync();

		for (final int storeLocked : ids) {
			// The cast assumes every store is a MultiVersionStore. Any other implementation fails
			// here with a ClassCastException.
			final MultiVersionStore store = (MultiVersionStore) getStore(storeLocked);
			if (store != null) {
				action.submit(sync, store);
			}
		}

		// invoke blocks until every submitted asynchronous action has completed the sync.
		sync.invoke();
	}

	/**
	 * Destroy all the stores and delete all this datastore's information.
	 */
	@Override
	public void destroy() {
		doForEachStore(this.allStoresIds, DESTROY_ACTION);
	}

	/**
	 * Enables the data collection used to recommend store indexes.
	 */
	@JmxOperation(
			desc = "Enable data collection to recommend indexes for store",
			params = {})
	public void enableStoreIndexRecommendation() {
		this.queryMonitor.enableStoreIndexRecommendation();
	}

	/**
	 * Disables the data collection used to recommend store indexes.
	 */
	@JmxOperation(
			desc = "Disable data collection to recommend indexes for store",
			params = {})
	public void disableStoreIndexRecommendation() {
		this.queryMonitor.disableStoreIndexRecommendation();
	}

	/**
	 * @return a map linking the names of the stores in the datastore to their associated JMX monitor.
	 */
	@JmxChildren
	public Map<String, Object> getChildren() {
		final Map<String, Object> children = new HashMap<>();
		final IMultiVersionStore[] stores = this.stores;
		for (int i = 0; i < stores.length; i++) {
			final IMultiVersionStore store = stores[i];
			final String storeName = store.getMetadata().getName();
			children.put(storeName, new MultiVersionStoreMonitor(this, store));
		}
		return children;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public String getId() {
		return "Datastore";
	}

	@Override
	public synchronized void registerCommitTimeUpdateWhereTrigger(final int storeId, final IUpdateWhereInfo triggerInfo)
			throws DatastoreTransactionException {
		getStore(storeId).registerCommitTimeUpdateWhereTrigger(triggerInfo);
		recomputePlans();
	}

	@Override
	public void registerInsertionTimeUpdateWhereTrigger(final int storeId, final IInsertionTimeUpdateWhereInfo triggerInfo)
			throws DatastoreTransactionException {
		getStore(storeId).registerInsertionTimeUpdateWhereTrigger(triggerInfo);
	}

	@Override
	public synchronized void unregisterUpdateWhereTrigger(final int storeId, final String triggerName,
			final boolean insertionTimeTrigger) throws DatastoreTransactionException {
		getStore(storeId).unregisterUpdateWhereTrigger(triggerName, insertionTimeTrigger);

		// Insertion-time triggers are not part of the plans, so only commit-time triggers require
		// a recompute.
		if (!insertionTimeTrigger) {
			recomputePlans();
		}
	}

	@Override
	public void revertToVersion(final IDatastoreSchemaVersion targetVersion) {
		/* get all stores*/
		final int[] ids = new int[this.getMetadata().getStoreCount()];
		for (int i = 0; i < ids.length; i++) {
		    ids[i] = i;
		}
		doForEachStore(ids, new IStoreAction() {

		    @Override
		    public void submit(final CountedCompleter<?> completer, final IMultiVersionStore target) {
		        // The cast assumes the target version exposes user store versions. The store is
		        // matched by name, not by id.
		        final IStoreVersion targetStoreVersion = ((StoreVersion.UserStoreVersion) targetVersion.getStore(target.getMetadata().getName())).getUnderlying();
				final IStoreVersion latestStoreVersion = target.getMostRecentVersion();

				// revert version
                if (latestStoreVersion.getEpochId() != targetStoreVersion.getEpochId()) {
                    target.getOrCreateTransaction().submitRevertToVersion(targetStoreVersion);
                }
            }
        });
    }

	/**
	 * Flushes the pending transaction of each given {@link IMultiVersionStore store}.
	 */
	@Override
	public void flushStoresTransactions(final int[] storeIds) {
		doForEachStore(storeIds, FLUSH_STORE_ACTION);
	}

	@Override
	public ISchemaDictionaryProvider getDictionaries() {
		return dictionaryProvider;
	}

}
