package com.selsaren.store;

import com.selsaren.dic.IDictionaryBank;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IBranchedMultiVersion;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.Collection;
import java.util.Map;

/**
 * The structure of the datastore.
 */
public interface IMultiVersionDatastoreSchema
		extends
			IDatastoreSchema<IMultiVersionStore, IMultiVersionReference>,
			IBranchedMultiVersion,
			ICompressibleMultiVersion,
			IHasId {

	/**
	 * Identifier of the datastore schema; IDENTIFIER below is the human readable one.
	 */
	String DATASTORE_ID = "Datastore";

	/** Datastore human readable identifier */
	String IDENTIFIER = "Datastore schema";

	// Override of covariant methods

	/** @return the latest version of the datastore schema */
	@Override
	ISquashableDatastoreSchemaVersion getMostRecentVersion();

	/**
	 * Covariant override so that the head of the default branch can be squashed without a cast.
	 */
	@Override
	ISquashableDatastoreSchemaVersion getHead();

	/**
	 * Maps each branch name to its head information, typed to the squashable schema version.
	 */
	@Override
	Map<String, ? extends IHeadInfo<? extends ISquashableDatastoreSchemaVersion>> getHeads();

	/**
	 * Throws UnknownBranchException when the branch does not exist, rather than returning null.
	 */
	@Override
	ISquashableDatastoreSchemaVersion getHead(String branch) throws UnknownBranchException;

	/**
	 * Returns a snapshot of the datastore schema at the given epoch.
	 *
	 * @param branch branch from which to return the version
	 * @param epoch epoch of the returned version
	 *
	 * @return the datastore schema at that epoch
	 * @throws AbandonedEpochException if the epoch has been abandoned
	 */
	ISquashableDatastoreSchemaVersion getVersion(String branch, long epoch) throws AbandonedEpochException;

	/** @return the dictionary manager */
	IDictionaryManager getDictionaryManager();

	/** @return the dictionary bank */
	IDictionaryBank getDictionaryBank();

	/** @return the epoch manager. */
	IAdvancedEpochManager getEpochManager();

	/** @return the version history */
	IVersionHistory<? extends ISquashableDatastoreSchemaVersion> getVersionHistory();

	/** @return the initial datastore version */
	ISquashableDatastoreSchemaVersion getInitialVersion();

	/** @return all continuous selections from the datastore */
	Collection<IContinuousCompositeSelection> getListeners();

	/**
	 * Adds a listener on the entire datastore to be notified on any change.
	 *
	 * @param selection listener
	 * @return a selection to use to unregister the given listener.
	 */
	IContinuousSelection register(final ISelection selection);

	/**
	 * Remove a listener on the entire datastore.
	 *
	 * @param selection listener
	 */
	void unregister(IContinuousSelection selection);

	/**
	 * Remove a listener on the entire datastore.
	 *
	 * @param selection listener
	 */
	void unregister(IContinuousCompositeSelection selection);

	/**
	 * Adds a listener on the entire datastore to be notified on any commit.
	 *
	 * @param selection listener
	 * @param scheduler scheduler in charge of executing only the last changes when submitting a lot.
	 * @return a selection to use to unregister the given listener
	 */
	IContinuousCompositeSelection register(final ICompositeSelection selection, final ITransactionPublishingScheduler scheduler);

	/**
	 * Prepares the set of stores for commit. This is made inside a transaction started on this
	 * datastore when there are no more changes to do on any of the stores and before they are
	 * committed.
	 *
	 * @param storeIds identifiers of the stores to prepareCommit
	 */
	void prepareCommit(int[] storeIds);

	/**
	 * Commits the transaction for the stores identified.
	 *
	 * @param epoch            epoch for this commit
	 * @param storeIds identifiers of the stores to commit
	 * @return the committed version
	 */
	ISquashableDatastoreSchemaVersion commit(final IEpoch epoch, int[] storeIds);

	/**
	 * Rollback the transaction for the stores identified.
	 *
	 * @param storeIds identifiers of the stores to rollback
	 */
	void rollback(int[] storeIds);

	/**
	 * Provide means for the listeners to be aware of the beginning of a transaction.
	 *
	 * @param storeIds    the stores targeted by the transaction.
	 * @param version     the datastore version before the transaction started.
	 * @param information the user transaction information.
	 */
	void fireTransactionStarted(final int[] storeIds, final IDatastoreVersion version, ITransactionInformation information);

	/**
	 * Provide means for the listeners to be aware of an update.
	 *
	 * @param storeIds  the stores targeted by the transaction.
	 * @param rollbacks true if there were rollbacks.
	 */
	void fireUpdate(final int[] storeIds, final boolean rollbacks);

	/**
	 * Provide means for the listeners to be aware of the end of a transaction.
	 *
	 * @param storeIds          the stores targeted by the transaction.
	 * @param datastoreSnapshot the datastore version once the transaction was committed.
	 */
	void fireTransactionCommitted(final int[] storeIds, final IDatastoreVersion datastoreSnapshot);

	/**
	 * Provide means for the listeners to be aware of a rollback.
	 *
	 * @param storeIds the stores targeted by the transaction.
	 */
	void fireTransactionRolledback(final int[] storeIds);

	/**
	 * This will destroy this datastore and release all allocated resources.
	 */
	void destroy();

	// Update/where

	void registerCommitTimeUpdateWhereTrigger(final int storeId, IUpdateWhereInfo updateWhereTriggerInfo) throws DatastoreTransactionException;

	/**
	 * Insertion time triggers take the insertion time variant of the info, which adds a compiled
	 * condition and a flattener factory. Commit time triggers are registered through the method
	 * above. Both may throw DatastoreTransactionException.
	 */
	void registerInsertionTimeUpdateWhereTrigger(final int storeId, IInsertionTimeUpdateWhereInfo updateWhereTriggerInfo) throws DatastoreTransactionException;

	/**
	 * The flag picks which trigger list is searched, commit time or insertion time, since a
	 * trigger name is looked up within one kind only.
	 */
	void unregisterUpdateWhereTrigger(int storeId, final String triggerName, final boolean isCommitTimeTrigger) throws DatastoreTransactionException;

	/**
	 * Reverts the current schema to an older version (and all stores within it).
	 *
	 * @param schemaVersion the version to revert to
	 */
	void revertToVersion(IDatastoreSchemaVersion schemaVersion);
	
	/** Flush transactions for stores with indices in given list. */
	public void flushStoresTransactions(int[] storeIndices);

}
