/*
 * Turns a composite selection into a live event feed: transaction lifecycle and record events
 * received here are passed on, in registration order, to a list of composite listeners. Each
 * listener may be wrapped to filter records by compiled conditions, to keep only one branch's
 * transactions, and to hide shadow events. New listeners are attached through attach processes
 * chosen from a three-state transaction flag, so a listener added mid-transaction is finished by
 * onCommit or onRollback and only then joins the list. Removals are queued and applied when the
 * next transaction starts. Whenever both locks are held, transactionLock is taken before
 * addListenerLock, and an exception from one listener is logged without stopping delivery to the
 * others.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.plan.condition.ICompiledCondition;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.query.plan.condition.impl.ConditionCompiler;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.flatten.impl.FlattenInstructionCreator;
import com.selsaren.store.record.impl.FilteredRecordBlock;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.selection.IAttachProcess;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.IClearableSelectionListener;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IDelegateCompositeSelectionListener;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ISelectionField;
import com.selsaren.store.selection.ISelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;
import com.selsaren.store.selection.IShadowAwareSelectionListener;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.ITransactionInformation;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link IContinuousCompositeSelection}.
 */
public class ContinuousCompositeSelection implements IContinuousCompositeSelection, IClearableCompositeSelectionListener {
	/** Underlying composite selection */
	protected final ICompositeSelection compositeSelection;

	/** For rapid direct access to selection characteristics, indexed by IDs */
	protected List<ISelectionMetadata> selectionsMetadata;

	/** Logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(ContinuousCompositeSelection.class);

	/** Datastore, to fetch new base store contents */
	protected final IMultiVersionDatastoreSchema schema;

	/** Instructions necessary to flatten branch content into fields of a selection */
	protected final int[][] flatteningInstructions;

	/** Pending processes to attach new listeners */
	protected final List<IAttachProcess> attachProcesses;

	/** Define listener to remove on the next transaction */
	protected final Collection<ICompositeSelectionListener> toRemoveOnNextTransaction;

	/** Registered listeners */
	protected final List<ICompositeSelectionListener> listeners;

	/** Map between registered single listeners and composite listeners */
	protected final ConcurrentMap<ISelectionListener, ICompositeSelectionListener> singleListeners;

	/**
	 * Three states for inTransaction: it starts at Maybe, isReadyForListen moves it to False only
	 * from Maybe, transactionStarted sets True, and commit or rollback sets False.
	 * createAttachProcess treats Maybe like True, so a listener added before the selection is
	 * ready goes through an inside-transaction attach process.
	 */
	enum Trilean {
		True,
		False,
		Maybe;
	}

	/** Are we inside a transaction. */
	protected AtomicReference<Trilean> inTransaction = new AtomicReference<Trilean>(Trilean.Maybe);
	/** Transaction processing lock */
	protected final Lock transactionLock;
	/** Add/Remove listener lock */
	protected final Lock addListenerLock;

	/** Scheduler used (in multiple threads) to fork the process of publishing a transaction to the listeners */
	protected final ITransactionPublishingScheduler transactionPublishingScheduler;

	/**
	 * Create a new continuous composite selection.
	 *
	 * @param cSelection a composite selection
	 * @param schema an multi-version datastore schema
	 * @param scheduler scheduler used to schedule task publishing transaction contents
	 */
	public ContinuousCompositeSelection(
			ICompositeSelection cSelection,
			IMultiVersionDatastoreSchema schema,
			ITransactionPublishingScheduler scheduler
	) {
		// compositeSelection must be assigned before createFlatteningInstructions runs below,
		// because that method reads the selections from this field and not from the parameter.
		this.compositeSelection = cSelection;
		this.schema = schema;

		this.transactionLock = new ReentrantLock();
		this.addListenerLock = new ReentrantLock();
		this.toRemoveOnNextTransaction = new LinkedList<ICompositeSelectionListener>();
		this.listeners = new LinkedList<ICompositeSelectionListener>();
		this.attachProcesses = new LinkedList<IAttachProcess>();
		this.singleListeners = new ConcurrentHashMap<ISelectionListener, ICompositeSelectionListener>();
		// One instruction array per selection, in getSelections order, so a selection ID indexes
		// both this array and selectionsMetadata.
		this.flatteningInstructions = createFlatteningInstructions(schema);
		List<ISelection> underlyingSelections = cSelection.getSelections();
		// Metadata is built once per underlying selection; its list position is the selection ID
		// used by the getters, by condition compilation and by the record events.
		this.selectionsMetadata = new ArrayList<>(underlyingSelections.size());
		for (ISelection selection: underlyingSelections) {
			selectionsMetadata.add(new SelectionMetadata(selection, schema));
		}
		// A null scheduler falls back to a default one, so transactionPublishingScheduler is
		// non-null after construction.
		this.transactionPublishingScheduler = scheduler == null ?
				new DefaultDatastoreTransactionPublishingScheduler() :
				scheduler;
	}

	/**
	 * Create a new continuous composite selection.
	 *
	 * @param cSelection a composite selection
	 * @param schema an multi-version datastore schema
	 */
	public ContinuousCompositeSelection(ICompositeSelection cSelection, IMultiVersionDatastoreSchema schema) {
		// Same as the three-argument constructor with a default scheduler passed explicitly.
		this(cSelection, schema, new DefaultDatastoreTransactionPublishingScheduler());
	}

	@Override
	public ISelection getSelection(int selectionId) {
		// Reads the composite selection directly rather than selectionsMetadata; both lists share
		// the same indexing, and an out-of-range ID throws from the list lookup.
		return compositeSelection.getSelections().get(selectionId);
	}

	@Override
	public int getBaseStoreId(int selectionId) {
		// Base store ID, record format and dictionaries come from the per-selection metadata
		// cached in the constructor.
		return selectionsMetadata.get(selectionId).getBaseStoreId();
	}

	@Override
	public IByteRecordFormat getRecordFormat(int selectionId) {
		return selectionsMetadata.get(selectionId).getRecordFormat();
	}

	@Override
	public Records.IDictionaryProvider getDictionaries(int selectionId) {
		return selectionsMetadata.get(selectionId).getDictionaries();
	}

	@Override
	public int getSelectionCount() {
		// The selection count is also the required size of any conditions list passed to
		// addListener.
		return selectionsMetadata.size();
	}

	/**
	 * @param schema
	 * @return flattening instructions for the fields of the referenced base stores
	 */
	protected int[][] createFlatteningInstructions(IMultiVersionDatastoreSchema schema) {
		List<ISelection> selections = compositeSelection.getSelections();

		// One slot per selection, filled in list order so index i matches selection ID i.
		int[][] instructions = new int[selections.size()][];

		int i = 0;
		for (ISelection selection : selections) {
			instructions[i] = createFlatteningInstructions(schema, selection);
			i++;
		}

		return instructions;
	}

	/**
	 * @param schema
	 * @param selection
	 * @return the flattening instructions for a base store
	 */
	protected int[] createFlatteningInstructions(
			IMultiVersionDatastoreSchema schema,
			ISelection selection) {
		// Field expressions are collected in field order so the returned instructions line up with
		// the selection's field positions.
		List<ISelectionField> fields = selection.getFields();
		List<String> selectionFields = new ArrayList<String>(fields.size());
		for (ISelectionField field : fields) {
			selectionFields.add(field.getExpression());
		}
		// Instructions are computed against the metadata of the store the selection is based on,
		// looked up by name in the schema.
		IMultiVersionStore baseStore = schema.getStore(selection.getBaseStore());
		return FlattenInstructionCreator.createInstructions(baseStore.getMetadata(), selectionFields);
	}

	/**
	 * Call back for listener exceptions
	 *
	 * @param listener
	 * @param ex
	 */
	protected void onListenerException(ICompositeSelectionListener listener, Exception ex) {
		// Failures are only logged; the fan-out loops call this and carry on with the next
		// listener.
		if (LOGGER.isLoggable(Level.SEVERE)) {
			LOGGER.log(Level.SEVERE, "Could not forward message to listener " + listener + ".", ex);
		}
	}

	@Override
	public void addListener(ISelectionListener listener, int selectionId) {
		// The convenience overloads all reach the four-argument variant: no condition becomes null
		// and no branch becomes the master branch.
		addListener(listener, selectionId, IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public void addListener(ISelectionListener listener, int selectionId, String branch) {
		addListener(listener, selectionId, null, branch);
	}

	@Override
	public void addListener(ISelectionListener listener, int selectionId, ICondition condition) {
		addListener(listener, selectionId, condition, IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public void addListener(ISelectionListener listener, int selectionId, ICondition condition, String branch) {
		List<ICondition> conditions;
		// With a condition, a list sized to the selection count holds null everywhere except at
		// selectionId; for three selections and selectionId 1 it is [null, condition, null]. Null
		// entries compile to no filter, so only the chosen selection's records are filtered.
		if (condition != null) {
			int numSelections = getSelectionCount();
			conditions = new ArrayList<ICondition>(numSelections);
			for (int i = 0; i < numSelections; ++i) {
				conditions.add(null);
			}
			conditions.set(selectionId, condition);
		} else {
			// A null list means no condition wrapper is added at all.
			conditions = null;
		}

		// Adapts the single-selection listener into a composite one that forwards record events
		// only for selectionId.
		final ICompositeSelectionListener cListener = new SingleCompositeListener(listener, selectionId);

		// putIfAbsent registers and detects duplicates in one atomic step; the stored wrapper is
		// what removeListener(ISelectionListener) later looks up to remove.
		if (singleListeners.putIfAbsent(listener, cListener) != null) {
			throw new IllegalArgumentException("The listener " + listener + " has already been registered to this selection.");
		}

		addListener(cListener, conditions, branch);
	}

	/**
	 * Called once the selection can receive events: moves the flag from Maybe to False so later
	 * attaches use the outside-transaction process, while a transaction already marked True keeps
	 * its state.
	 */
	@Override
	public void isReadyForListen() {
		// Only switches from Maybe, a started transaction keeps its state
		inTransaction.compareAndSet(Trilean.Maybe, Trilean.False);
	}


	@Override
	public void addListener(ICompositeSelectionListener listener) {
		// Default branch is the master branch.
		addListener(listener, IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public void addListener(ICompositeSelectionListener listener, String branch) {
		// No conditions, so no filtering wrapper.
		addListener(listener, null, branch);
	}

	/**
	 * Compiles a condition
	 * @param selectionId
	 * @param condition
	 * @return compiled condition
	 */
	protected ICompiledCondition compileCondition(int selectionId, ICondition condition) {
		// The selection ID picks the metadata whose fields, dictionaries and record format the
		// condition is compiled against.
		ISelectionMetadata selectionMetadata = selectionsMetadata.get(selectionId);
		Records.IDictionaryProvider dictionaryProvider = selectionMetadata.getDictionaries();
		List<ISelectionField> selectedFields = selectionMetadata.getSelection().getFields();
		int numFields = selectedFields.size();
		// Two lookups keyed by field expression: the field's position in the record and, where the
		// provider returns one, its dictionary. If two fields share an expression, the later index
		// wins.
		Map<String, IDictionary<Object>> dictionaries = new HashMap<String, IDictionary<Object>>(numFields);
		Map<String, Integer> fieldIndexes = new HashMap<String, Integer>(numFields);
		for (int f = 0; f < numFields; f++) {
			String fieldExpr = selectedFields.get(f).getExpression();
			fieldIndexes.put(fieldExpr, f);
			@SuppressWarnings("unchecked")
			IDictionary<Object> dic = (IDictionary<Object>) dictionaryProvider.getDictionary(f);
			if (dic != null) {
				dictionaries.put(fieldExpr, dic);
			}
		}
		// The compiled condition works on record positions and dictionary-encoded values rather
		// than field names.
		return ConditionCompiler.compile(condition, fieldIndexes, selectionMetadata.getRecordFormat(), dictionaries);
	}

	/**
	 * Wrap the listener to filter its events based on the conditions
	 */
	protected ICompositeSelectionListener wrapListenerForFiltering(
			ICompositeSelectionListener listener,
			List<ICondition> conditions) {
		// We will filter if there's a non-trivial condition
		if (conditions != null) {
			// A null entry or the TRUE condition is stored as null, which filter and filterUpdates
			// treat as pass-through; the wrapper is installed even when every entry ends up null.
			int numSelections = getSelectionCount();
			List<ICompiledCondition> compiledConditions = new ArrayList<ICompiledCondition>(numSelections);
			for (int i = 0; i < numSelections; ++i) {
				ICondition cond = conditions.get(i);
				if (cond == null || BaseConditions.TRUE.equals(cond)) {
					compiledConditions.add(null);
				}
				else {
					compiledConditions.add(compileCondition(i, cond));
				}
			}
			listener = new FilteringCompositeSelectionListener(listener, compiledConditions);
		}
		return listener;
	}

	/**
	 * Wrap the inputListener to filter shadow event if it is not shadow aware
	 */
	protected ICompositeSelectionListener wrapListenerForFilteringShadow(ICompositeSelectionListener listener) {
		// The check is made on the object passed in, which in addListener is the chain already
		// wrapped for conditions and branch; anything not reporting shadow awareness gets a
		// shadow-filtering wrapper.
		if (!(listener instanceof IShadowAwareCompositeSelectionListener) || !((IShadowAwareCompositeSelectionListener)listener).isShadowAware()) {
			listener = new ShadowFilterCompositeSelectionListener(listener, false);
		}
		return listener;
	}

	@Override
	public void addListener(ICompositeSelectionListener inputListener, List<ICondition> conditions) {
		addListener(inputListener, conditions, IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public void addListener(ICompositeSelectionListener inputListener, List<ICondition> conditions, String branch) {
		// Null is rejected before any state changes, so nothing is registered for it.
		if (inputListener == null) {
			throw new NullPointerException("inputListener");
		}

		int numSelections = getSelectionCount();
		// A given conditions list needs one entry per selection, because the filtering wrapper
		// looks entries up by selection ID.
		if (conditions != null && conditions.size() != numSelections) {
			throw new IllegalArgumentException("The number of conditions does not match the number of selections: expected " + numSelections + " but was " + conditions.size());
		}

		ICompositeSelectionListener listener = inputListener;

		// Wrapping order, innermost first: condition filter, branch filter, then under the locks
		// the shadow filter, so events pass the shadow, branch and condition checks before
		// reaching the input listener.
		listener = wrapListenerForFiltering(listener, conditions);
		if (branch != null) {
			listener = new SingleBranchCompositeSelectionListener(listener, branch);
		}

		// The listener should be called in the order where it has been registered
		transactionLock.lock();
		try {
			addListenerLock.lock();
			try {
				listener = wrapListenerForFilteringShadow(listener);

				// The process type is chosen under the locks, so the transaction state cannot
				// change between the choice and recording the process.
				IAttachProcess attachProcess = createAttachProcess(listener, conditions, branch);

				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Created " + attachProcess.getClass().getSimpleName() + " for listener " + inputListener + ".");
				}

				// run returns a listener to activate now or null; a non-null result is expected
				// only outside a transaction and is appended at once, so it receives the next
				// transaction's events.
				ICompositeSelectionListener toAdd = attachProcess.run();
				if (toAdd != null) {
					assert inTransaction.get() == Trilean.False;
					listeners.add(toAdd);
				}

				// Every process is kept, even when run already returned a listener, and is
				// finished by onCommit or onRollback at the end of the current or next
				// transaction.
				attachProcesses.add(attachProcess);
			} finally {
				addListenerLock.unlock();
			}
		} finally {
			transactionLock.unlock();
		}
	}

	/**
	 * @param listener
	 * @param conditions
	 * @param branch
	 * @return A new process attaching the provided listener, chosen from the current transaction state
	 */
	protected IAttachProcess createAttachProcess(ICompositeSelectionListener listener, List<ICondition> conditions, String branch) {
		// False selects the outside-transaction process; True and Maybe both select an
		// inside-transaction process, clearable or not depending on what the wrapped chain
		// reports. Each gets the flattening instructions, metadata and scheduler it needs to bring
		// the listener up to date.
		if (inTransaction.get() == Trilean.False) {
			return new OutsideTransactionAttachProcess(listener, conditions, branch, schema, flatteningInstructions, selectionsMetadata, transactionPublishingScheduler);
		} else if (listener instanceof IClearableCompositeSelectionListener && ((IClearableCompositeSelectionListener)listener).isClearable()) {
			return new InsideTransactionClearableAttachProcess(listener, conditions, branch, schema, flatteningInstructions, selectionsMetadata, transactionPublishingScheduler);
		} else {
			return new InsideTransactionNonClearableAttachProcess(listener, conditions, branch, schema, flatteningInstructions, selectionsMetadata, transactionPublishingScheduler);
		}
	}

	/**
	 * A composite listener is equals to the standard listener it delegates if it
	 * has "standard listener" as root delegate.
	 *
	 * @param potentialWrapper a wrapper upon another listener
	 * @param standard the direct listener
	 * @return true if the wrapper is actually a wrapper around the direct listener
	 */
	protected boolean sameListener(ICompositeSelectionListener potentialWrapper, ICompositeSelectionListener standard) {
		// Compares with equals against the innermost listener of the chain; for a single-selection
		// listener that innermost object is its SingleCompositeListener, the same instance stored
		// in singleListeners.
		return standard.equals(getRootDelegate(potentialWrapper));
	}

	/**
	 * Unwrap a composite listener wrapper to finds the actual listener.
	 *
	 * @param listener
	 * @return an unwrapped listener
	 */
	public static ICompositeSelectionListener getRootDelegate(ICompositeSelectionListener listener) {
		// Follows getDelegate links until a listener that does not delegate is reached.
		if (listener instanceof IDelegateCompositeSelectionListener) {
			// SingleCompositeListener returns itself from getDelegate, so recursing on it would
			// never end; it is returned as the root instead.
			if (listener instanceof SingleCompositeListener) {
				// SingleCompositeListener is its own delegate, stop here
				return ((IDelegateCompositeSelectionListener)listener).getDelegate();
			} else {
				return getRootDelegate(((IDelegateCompositeSelectionListener)listener).getDelegate());
			}
		} else {
			return listener;
		}
	}

	@Override
	public void removeListener(ICompositeSelectionListener listener) {
		if (listener == null) {
			throw new NullPointerException("Cannot remove a null listener");
		}

		try {
			addListenerLock.lock();
			// Removal is only queued; the listener keeps receiving events until the next
			// transactionStarted takes it out of the list.
			toRemoveOnNextTransaction.add(listener);
		} finally {
			addListenerLock.unlock();
		}
	}

	@Override
	public void removeListener(ISelectionListener listener) throws NullPointerException {
		if (listener == null) {
			throw new NullPointerException("Cannot remove a null listener.");
		}

		// The map entry goes at once, so the same ISelectionListener may be registered again right
		// away while its old wrapper stays active until the next transaction starts.
		final ICompositeSelectionListener cListener = singleListeners.remove(listener);
		if (cListener == null) {
			throw new IllegalArgumentException("The listener " + listener + " has never been registered to this selection.");
		}
		removeListener(cListener);
	}

	/** @return the registered listeners */
	public List<ICompositeSelectionListener> getListeners() {
		// An unmodifiable view over the live list, so it reflects later additions and removals
		// rather than a snapshot.
		return Collections.unmodifiableList(listeners);
	}

	@Override
	public void cleared(int selectionId) {
		// Only clearable listeners are notified
		for (ICompositeSelectionListener listener : listeners) {
			// Clearability is asked of the outermost wrapper in the list; listeners that do not
			// report it get no cleared call.
			if (listener instanceof IClearableCompositeSelectionListener && ((IClearableCompositeSelectionListener)listener).isClearable()) {
				try {
					((IClearableCompositeSelectionListener)listener).cleared(selectionId);
				} catch (Exception ex) {
					onListenerException(listener, ex);
				}
			}
		}
	}

	@Override
	public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
		transactionLock.lock();
		try {
			// Set before removals are processed, so an addListener waiting on transactionLock then
			// sees True and uses an inside-transaction process.
			inTransaction.set(Trilean.True);

			addListenerLock.lock();
			try {
				// Remove selectionListeners that requested it
				Iterator<ICompositeSelectionListener> toRemoveIt = toRemoveOnNextTransaction.iterator();
				while (toRemoveIt.hasNext()) {
					ICompositeSelectionListener toRemove = toRemoveIt.next();
					Iterator<ICompositeSelectionListener> existingIt = listeners.iterator();

					while (existingIt.hasNext()) {
						if (sameListener(existingIt.next(), toRemove)) {
							existingIt.remove();
							toRemoveIt.remove();
							break;
						}
					}
				}
				// Requests that matched no listener are discarded here, not carried to later
				// transactions.
				this.toRemoveOnNextTransaction.clear();
			} finally {
				addListenerLock.unlock();
			}
		} finally {
			transactionLock.unlock();
		}

		// Notification runs after both locks are released; listeners, including any appended at
		// the previous commit or rollback, get transactionStarted in list order.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.transactionStarted(version, info);
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}
	}

	@Override
	public void transactionCommitted(IDatastoreVersion datastoreVersion) {
		// Listeners see the commit before the state flips and before pending attaches are
		// finished.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.transactionCommitted(datastoreVersion);
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}

		LOGGER.log(Level.FINE, "Commit epoch " + datastoreVersion.getEpochId());

		addListenerLock.lock();
		final Collection<IAttachProcess> clonedAttachProcesses;
		try {
			// Copy the waiting attach processes
			clonedAttachProcesses = new LinkedList<IAttachProcess>(attachProcesses);
			// The copied processes are completed below
			attachProcesses.clear();
			inTransaction.set(Trilean.False);
		} finally {
			addListenerLock.unlock();
		}

		// Complete the attaching process outside the lock because it might take a long time if the selection is very big.
		Collection<ICompositeSelectionListener> toAddList = new LinkedList<ICompositeSelectionListener>();
		// onCommit can be slow for a large selection, so it runs without a lock; each non-null
		// result is a listener ready for events.
		for (IAttachProcess ap : clonedAttachProcesses) {
			ICompositeSelectionListener toAdd = ap.onCommit();
			if (toAdd != null) {
				toAddList.add(toAdd);
			}
		}

		// The listeners ready for transaction must be added before the first event received in the next started transaction
		addListenerLock.lock();
		try {
			// Warning: the ordering here depends on the iteration done over the AttachProcess collection
			// which itself depends on the iteration over all the listeners! So it must be enforced that the
			// iteration is stable/deterministic!
			listeners.addAll(toAddList);
		} finally {
			addListenerLock.unlock();
		}
	}

	@Override
	public void transactionRolledBack() {
		// Same sequence as transactionCommitted, except pending processes are finished with
		// onRollback; any listener it returns is appended just as after a commit.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.transactionRolledBack();
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}

		addListenerLock.lock();
		final Collection<IAttachProcess> clonedAttachProcesses;
		try {
			// Copy the waiting attach processes
			clonedAttachProcesses = new LinkedList<IAttachProcess>(attachProcesses);
			// The copied processes are completed below
			attachProcesses.clear();
			inTransaction.set(Trilean.False);
		} finally {
			addListenerLock.unlock();
		}

		// Complete the attaching process outside the lock because it might take a long time if the selection is very big.
		Collection<ICompositeSelectionListener> toAddList = new LinkedList<ICompositeSelectionListener>();
		for (IAttachProcess ap : clonedAttachProcesses) {
			ICompositeSelectionListener toAdd = ap.onRollback();
			if (toAdd != null) {
				toAddList.add(toAdd);
			}
		}

		// The listeners ready for transaction must be added before the first event received in the next started transaction
		addListenerLock.lock();
		try {
			// Warning: the ordering here depends on the iteration done over the AttachProcess collection
			// which itself depends on the iteration over all the listeners! So it must be enforced that the
			// iteration is stable/deterministic!
			listeners.addAll(toAddList);
		} finally {
			addListenerLock.unlock();
		}
	}

	@Override
	public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
		// Every listener receives the same record block; its own wrappers filter or drop it, and
		// an exception from one is logged before moving to the next.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.recordsAdded(selectionId, partitionId, records);
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}
	}

	@Override
	public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
		// Same fan-out for deletions.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.recordsDeleted(selectionId, partitionId, records);
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}
	}

	@Override
	public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
		// Same fan-out for updates; a filtering wrapper may turn one update into additions,
		// deletions and a smaller update.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.recordsUpdated(selectionId, partitionId, oldValues, newValues);
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}
	}

	@Override
	public void partitionDropped(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
		// Same fan-out for dropped partitions.
		for (ICompositeSelectionListener listener : listeners) {
			try {
				listener.partitionDropped(selectionId, partitionId, valuesByField, records);
			} catch (Exception ex) {
				onListenerException(listener, ex);
			}
		}
	}

	@Override
	public void publishTransactionContent(final ITransactionContent content, final CountedCompleter<?> synch) {
		// Logged only when FINE is enabled, so the message is not built otherwise.
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.fine(MessageUtil.formMessage(
					"datastore",
					"FETCH_TRANSACTION_CONTENT",
					new Object[] {this, content}));
		}

		// Fetch content
		final CountedCompleter<Void> fetchingExecutor = transactionPublishingScheduler.createTransactionPublisher(
				synch,
				content,
				Collections.singletonList(this));

		// Increment counter to correctly track fetcher task
		synch.addToPendingCount(1);
		// Forking is used when already on a fork/join worker; otherwise the task is submitted to
		// the shared pool. Either way this selection is the only target given to the publisher.
		if (ForkJoinTask.inForkJoinPool()) {
			fetchingExecutor.fork();
		} else {
			QFSPools.commonPool().submit(fetchingExecutor);
		}
	}

	@Override
	public void stop() {
		// Unregisters from the schema, which stops the event stream this selection relays.
		this.schema.unregister(this);
	}

	/*
	 * Listener wrapper to filter calls to its wrapped listener by selection id.
	 */
	protected static class SingleCompositeListener implements IDelegateCompositeSelectionListener {

		/** Selection ID to filter on */
		protected final int selectionId;

		/** Wrapped simple selection listener */
		protected final ISelectionListener listener;

		/** Clearable flag.. */
		protected final boolean isClearable;

		/** Shadow aware flag.. */
		protected final boolean isShadowAware;

		/**
		 * Create a new listener wrapper
		 * @param listener listener to be wrapped
		 * @param selectionId selection id to filter on.
		 */
		public SingleCompositeListener(ISelectionListener listener, int selectionId) {
			// Clearable and shadow-aware answers are read once here, so later changes in the
			// wrapped listener's answers are not seen.
			this.selectionId = selectionId;
			this.listener = listener;
			this.isClearable = listener instanceof IClearableSelectionListener && ((IClearableSelectionListener)listener).isClearable();
			this.isShadowAware = listener instanceof IShadowAwareSelectionListener && ((IShadowAwareSelectionListener)listener).isShadowAware();
		}

		@Override
		public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
			// Lifecycle events are forwarded whatever the selection, since a transaction spans all
			// selections.
			listener.transactionStarted(version, info);
		}

		@Override
		public void transactionCommitted(IDatastoreVersion version) {
			listener.transactionCommitted(version);
		}

		@Override
		public void transactionRolledBack() {
			listener.transactionRolledBack();
		}

		@Override
		public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
			// Events for other selections are dropped, and the selection ID is stripped because
			// the wrapped listener follows only one selection.
			if (selectionId == this.selectionId) {
				listener.recordsAdded(partitionId, records);
			}
		}

		@Override
		public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
			if (selectionId == this.selectionId) {
				listener.recordsDeleted(partitionId, records);
			}
		}

		@Override
		public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
			if (selectionId == this.selectionId) {
				listener.recordsUpdated(partitionId, oldValues, newValues);
			}
		}

		@Override
		public void partitionDropped(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
			if (selectionId == this.selectionId) {
				listener.partitionDropped(partitionId, valuesByField, records);
			}
		}

		@Override
		public boolean isClearable() {
			return this.isClearable;
		}

		@Override
		public boolean isShadowAware() {
			return this.isShadowAware;
		}

		@Override
		public void cleared(int selectionId) {
			// Only the matching selection's clear is forwarded, through a cast to the clearable
			// single-listener type.
			if (selectionId == this.selectionId) {
				((IClearableSelectionListener)listener).cleared();
			}
		}

		@Override
		public ICompositeSelectionListener getDelegate() {
			// Returning itself ends getRootDelegate's walk at this wrapper, which is how removals
			// match it.
			return this;
		}

		@Override
		public String toString() {
			// Lists the selection, wrapped listener and both cached flags.
			StringBuilder b = new StringBuilder();
			b.append(this.getClass().getName());
			b.append(" [selectionId=");
			b.append(selectionId);
			b.append(", listener=");
			b.append(listener);
			b.append(", isClearable=");
			b.append(isClearable);
			b.append(", isShadowAware=");
			b.append(isShadowAware);
			b.append("]");
			return b.toString();
		}
	}

	/**
	 * Listener wrapper forwarding only the records accepted by the conditions
	 */
	protected static class FilteringCompositeSelectionListener extends DelegateCompositeSelectionListener {
		/** Filtering conditions for each selection */
		protected final List<ICompiledCondition> conditions;

		/**
		 * Constructor
		 * @param delegate
		 * @param conditions
		 */
		public FilteringCompositeSelectionListener(ICompositeSelectionListener delegate, List<ICompiledCondition> conditions) {
			super(delegate);
			this.conditions = conditions;
		}

		@Override
		public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
			// Looks up this selection's compiled condition; a null block from filter means no
			// record passed and the delegate is not called.
			ICompiledCondition cond = this.conditions.get(selectionId);

			IRecordBlock<IRecordReader> filteredAddedRecords =
					ContinuousCompositeSelection.filter(records, partitionId, cond);

			if (filteredAddedRecords != null) {
				delegate.recordsAdded(selectionId, partitionId, filteredAddedRecords);
			}
		}

		@Override
		public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
			// Deletions are filtered by the same condition, so a listener only hears of removed
			// records it would have accepted.
			ICompiledCondition cond = this.conditions.get(selectionId);
			IRecordBlock<IRecordReader> filteredDeletedRecords =
					ContinuousCompositeSelection.filter(records, partitionId, cond);
			if (filteredDeletedRecords != null) {
				delegate.recordsDeleted(selectionId, partitionId, filteredDeletedRecords);
			}
		}

		@Override
		public void partitionDropped(int selectionId, int partitionId, List<int[]> dropConditionsFields, IRecordBlock<IRecordReader> records) {
			// Only records of the dropped partition that pass the condition are reported; the
			// drop-condition fields pass through unchanged.
			ICompiledCondition cond = this.conditions.get(selectionId);
			IRecordBlock<IRecordReader> filteredDropedRecords =
					ContinuousCompositeSelection.filter(records, partitionId, cond);
			if (filteredDropedRecords != null) {
				delegate.partitionDropped(selectionId, partitionId, dropConditionsFields, filteredDropedRecords);
			}
		}

		@Override
		public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
			ICompiledCondition cond = this.conditions.get(selectionId);
			// An update can split three ways under a condition; the delegate gets added records
			// first, then deleted ones, then the surviving updates, each only when its block is
			// non-null.
			FilteredUpdate filteredUpdate = ContinuousCompositeSelection.filterUpdates(oldValues, newValues, partitionId, cond);
			if (filteredUpdate.recordsAdded != null) {
				delegate.recordsAdded(selectionId, partitionId, filteredUpdate.recordsAdded);
			}
			if (filteredUpdate.recordsRemoved != null) {
				delegate.recordsDeleted(selectionId, partitionId, filteredUpdate.recordsRemoved);
			}
			if (filteredUpdate.recordsUpdatedOldValues != null) {
				delegate.recordsUpdated(selectionId, partitionId, filteredUpdate.recordsUpdatedOldValues, filteredUpdate.recordsUpdatedNewValues);
			}
		}

		@Override
		public String toString() {
			// Shows the conditions, the delegate and the flags inherited from the delegating base.
			StringBuilder b = new StringBuilder();
			b.append(this.getClass().getSimpleName());
			b.append(" [conditions=");
			b.append(conditions);
			b.append(", delegate=");
			b.append(this.delegate);
			b.append(", isClearable=");
			b.append(this.isClearable);
			b.append(", isShadowAware=");
			b.append(this.isShadowAware);
			b.append("]");
			return b.toString();
		}
	}

	/**
	 * Filters an record block based on compiledCondition
	 * @return filtered records
	 */
	protected static IRecordBlock<IRecordReader> filter(IRecordBlock<IRecordReader> records, int partitionId, ICompiledCondition condition) {
		// No condition returns the same block, so unfiltered selections pay no copying cost.
		if (null == condition) {
			return records;
		}

		// A condition instance is created per call for the partition, with no query parameters.
		ICompiledConditionInstance condInstance = condition.createInstance(partitionId, ICompiledQuery.WITHOUT_PARAMETER);

		// Example: four records where only the first and third pass give positions [0, 2], and the
		// result shows just those two records of the original block.
		TIntArrayList validPositions = new TIntArrayList();
		int position = 0;
		for (IRecordReader record : records) {
			if (condInstance.evaluate(record)) {
				validPositions.add(position);
			}
			position++;
		}

		// Returning null lets callers skip the delegate call entirely.
		if (validPositions.isEmpty()) {
			// The resulting record block would be empty, do not return anything
			return null;
		}
		else {
			return FilteredRecordBlock.create(records, validPositions);
		}
	}

	/** Return added, removed and updated filtered records for the update */
	protected static FilteredUpdate filterUpdates(IRecordBlock<IRecordReader> oldRecords, IRecordBlock<IRecordReader> newRecords, int partitionId, ICompiledCondition condition) {
		// Without a condition every pair stays an update and nothing is added or removed.
		if (null == condition) {
			return new FilteredUpdate(null, null, oldRecords, newRecords);
		}

		ICompiledConditionInstance condInstance = condition.createInstance(partitionId, ICompiledQuery.WITHOUT_PARAMETER);

		TIntArrayList addedPositions = new TIntArrayList();
		TIntArrayList removedPositions = new TIntArrayList();
		TIntArrayList updatedPositions = new TIntArrayList();

		Iterator<IRecordReader> oldRecordsIterator = oldRecords.iterator();
		Iterator<IRecordReader> newRecordsIterator = newRecords.iterator();
		// Old and new blocks are walked in step by position, bounded by the old block's size, so
		// the two blocks are expected to hold aligned pairs of the same records.
		for (int position = 0; position < oldRecords.size(); position++) {
			IRecordReader oldRecord = oldRecordsIterator.next();
			boolean oldRecordAccepted = condInstance.evaluate(oldRecord);

			IRecordReader newRecord = newRecordsIterator.next();
			boolean newRecordAccepted = condInstance.evaluate(newRecord);

			// Accepted before and after is an update, before only is a removal taken from the old
			// block, after only is an addition taken from the new block, neither is dropped.
			// Example: pairs (pass, pass), (pass, fail), (fail, pass) give updated [0], removed
			// [1], added [2].
			if (oldRecordAccepted) {
				if (newRecordAccepted) {
					updatedPositions.add(position);
				} else {
					removedPositions.add(position);
				}
			} else if (newRecordAccepted) {
				addedPositions.add(position);
			}
		}

		// Both update blocks are built from the same positions, so they are null together and stay
		// aligned.
		return new FilteredUpdate(
				addedPositions.isEmpty()    ? null : FilteredRecordBlock.create(newRecords, addedPositions),
						removedPositions.isEmpty()  ? null : FilteredRecordBlock.create(oldRecords, removedPositions),
								updatedPositions.isEmpty()  ? null : FilteredRecordBlock.create(oldRecords, updatedPositions),
										updatedPositions.isEmpty()  ? null : FilteredRecordBlock.create(newRecords, updatedPositions)
				);
	}

	/** Result of filtering an update */
	protected static class FilteredUpdate {
		/**
		 * A null field means no record fell into that category.
		 */
		IRecordBlock<IRecordReader> recordsAdded;
		IRecordBlock<IRecordReader> recordsRemoved;
		IRecordBlock<IRecordReader> recordsUpdatedOldValues;
		IRecordBlock<IRecordReader> recordsUpdatedNewValues;

		public FilteredUpdate(
				IRecordBlock<IRecordReader> recordsAdded,
				IRecordBlock<IRecordReader> recordsRemoved,
				IRecordBlock<IRecordReader> recordsUpdatedOldValues,
				IRecordBlock<IRecordReader> recordsUpdatedNewValues) {
			super();
			this.recordsAdded = recordsAdded;
			this.recordsRemoved = recordsRemoved;
			this.recordsUpdatedOldValues = recordsUpdatedOldValues;
			this.recordsUpdatedNewValues = recordsUpdatedNewValues;
		}

	}

	/**
	 * Listener wrapper forwarding only the transactions of one branch
	 */
	protected static class SingleBranchCompositeSelectionListener extends DelegateCompositeSelectionListener {
		/** Branch to listen for changes */
		protected final String branch;

		/** Flag to ignore current transaction */
		protected volatile boolean ignoreTransaction = true;

		/**
		 * Constructor
		 * @param delegate
		 * @param branch
		 */
		public SingleBranchCompositeSelectionListener(ICompositeSelectionListener delegate, String branch) {
			// The branch is compared to each transaction's branch with equals; this constructor is
			// only reached with a non-null branch.
			super(delegate,false);
			this.branch = branch;
		}

		@Override
		public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
			// Each transactionStarted decides for the whole transaction; events before the first
			// start are also ignored because the flag starts true, and volatile makes the decision
			// visible to threads delivering record events.
			this.ignoreTransaction = !this.branch.equals(info.getBranch());
			if (!ignoreTransaction) {
				delegate.transactionStarted(version, info);
			}
		}

		@Override
		public void transactionCommitted(IDatastoreVersion version) {
			// The flag is reset after forwarding the end of a transaction, so events arriving
			// between transactions are ignored.
			if (!ignoreTransaction) {
				this.ignoreTransaction = true;
				delegate.transactionCommitted(version);
			}
		}

		@Override
		public void transactionRolledBack() {
			if (!ignoreTransaction) {
				this.ignoreTransaction = true;
				delegate.transactionRolledBack();
			}
		}

		@Override
		public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
			// Record events pass only while a transaction on the chosen branch is open.
			if (!ignoreTransaction) {
				delegate.recordsAdded(selectionId, partitionId, records);
			}
		}

		@Override
		public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
			if (!ignoreTransaction) {
				delegate.recordsDeleted(selectionId, partitionId, records);
			}
		}

		@Override
		public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues, IRecordBlock<IRecordReader> newValues) {
			if (!ignoreTransaction) {
				delegate.recordsUpdated(selectionId, partitionId, oldValues, newValues);
			}
		}

		@Override
		public void partitionDropped(int selectionId, int partitionId, List<int[]> dropConditionsFields, IRecordBlock<IRecordReader> records) {
			if (!ignoreTransaction) {
				delegate.partitionDropped(selectionId, partitionId, dropConditionsFields, records);
			}
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append(this.getClass().getName());
			b.append(" [branch=");
			b.append(this.branch);
			b.append(", ignoreTransaction=");
			b.append(this.ignoreTransaction);
			b.append(", delegate=");
			b.append(this.delegate);
			b.append(", isClearable=");
			b.append(this.isClearable);
			b.append(", isShadowAware=");
			b.append(this.isShadowAware);
			b.append("]");
			return b.toString();
		}
	}

	@Override
	public boolean isClearable() {
		// Reports true unconditionally; cleared then relays to each clearable registered listener.
		return true;
	}

	@Override
	public String toString() {
		// Shows the composite selection and cached metadata, not the listeners.
		StringBuilder b = new StringBuilder();
		b.append(this.getClass().getName());
		b.append(" [compositeSelection=");
		b.append(compositeSelection);
		b.append(", selectionsMetadata=");
		b.append(selectionsMetadata);
		b.append("]");
		return b.toString();
	}
}
