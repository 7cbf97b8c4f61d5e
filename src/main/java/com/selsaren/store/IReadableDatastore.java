package com.selsaren.store;

import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

import java.util.Set;

/**
 * Read side of a datastore. Versions are obtained by branch and epoch, and listeners are
 * registered on the whole datastore. Writing is added by IDatastore.
 */
public interface IReadableDatastore {

	/**
	 * Adds a listener on the entire datastore to be notified on any change.
	 *
	 * @param selection listener
	 * @return a selection to use to unregister the given listener.
	 */
	IContinuousSelection register(final ISelection selection);

	/**
	 * Adds a listener on the entire datastore to be notified on any commit.
	 *
	 * @param selection listener
	 * @param scheduler scheduler in charge of executing only the last changes when submitting a lot.
	 * @return a selection to use to unregister the given listener
	 */
	IContinuousCompositeSelection register(final ICompositeSelection selection, final ITransactionPublishingScheduler scheduler);

	/** @return the latest version of the datastore */
	IDatastoreVersion getMostRecentVersion();

	/**
	 * @return the head version of the datastore
	 */
	IDatastoreVersion getHead();

	/**
	 * Returns the head version of the datastore at the given branch.
	 *
	 * @param branch the branch to get the head version from.
	 * @return the head version of the datastore
	 */
	IDatastoreVersion getHead(String branch) throws UnknownBranchException;

	/** @return all existing branch names */
	Set<String> getBranches();

	/**
	 * Returns a snapshot of the datastore schema at the given epoch.
	 *
	 * @param branch branch from which to return the version
	 * @param epoch  epoch of the returned version
	 *
	 * @return the datastore at that epoch
	 */
	IDatastoreVersion getVersion(String branch, long epoch) throws AbandonedEpochException;

	/**
	 * @return the schema metadata.
	 */
	IDatastoreSchemaMetadata getSchemaMetadata();

	/**
	 * @return the schema dictionaries.
	 */
	ISchemaDictionaryProvider getDictionaries();

	/** @return epoch creator. */
	IEpochCreator getEpochCreator();

	/** @return the epochManager of the datastore. */
	IEpochManager getEpochManager();

	/**
	 * Stops this datastore.
	 */
	void stop();

}
