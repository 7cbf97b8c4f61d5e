package com.selsaren.store;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableStoreVersion;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.store.transaction.DatastoreTransactionException;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * A store contains a definition of a table and a map of record set that keeps track of its contents.
 * A store is transactional. It can always be rolled backed and commited.
 */
public interface IMultiVersionStore extends IStore<IMultiVersionStore, IMultiVersionStorePartition>, ITransactionalMultiVersion {

	/** @return the most recent version. */
	@Override
	ISquashableStoreVersion getMostRecentVersion();

	/**
	 * Builds this store's entire content and return a version containing fully fetched contents.
	 *
	 * @param epoch The epoch associated to the version
	 * @return The version that has been created or fetched
	 */
	@Override
	IStoreVersion commit(IEpoch epoch);

	/**
	 * Asynchronously builds and commits this store's entire content as in {@link #commit}.
	 *
	 * @param completer should complete one when the async commit is done.
	 * @param epoch The epoch associated to the version
	 */
	void asyncCommit(final CountedCompleter<?> completer, final IEpoch epoch);

	/**
	 * Asynchronously discard all the data within this store.
	 *
	 * @param completer should complete one when the discard is done.
	 * @param forceCreateWatermarkIfEmptyChunk true force the creation of a watermark even if the
	 * last chunk is empty
	 */
	void asyncDiscard(final CountedCompleter<?> completer, final boolean forceCreateWatermarkIfEmptyChunk);

	/**
	 * Covariant overrides that narrow the transaction, partition and reference types to their
	 * store-specific forms.
	 */
	@Override
	IStoreTransaction getTransaction();

	/**
	 * Opens the store transaction when none exists yet.
	 */
	@Override
	IStoreTransaction getOrCreateTransaction();

	/**
	 * Returns the multiversion partition for the given partition id.
	 */
	@Override
	IMultiVersionStorePartition getPartition(int partitionId);

	/**
	 * References that this store holds, given in their multiversion form.
	 */
	@Override
	List<IMultiVersionReference> getReferences();

	/** Clean up all data within this store. */
	public void destroy();

	/** @return the multi-version base for this {@link IMultiVersionStore}. */
	public IStoreBase getBase();

	/**
	 * Triggers run when the transaction commits.
	 */
	List<IUpdateWhereInfo> getRegisteredTriggeredCommitTimeUpdateWhereInfos();

	/**
	 * Triggers run as records are inserted, each with a compiled condition and a flattener
	 * factory.
	 */
	List<IInsertionTimeUpdateWhereInfo> getRegisteredTriggeredInsertionTimeUpdateWhereInfos();

	/**
	 * May throw DatastoreTransactionException, so registering is tied to transaction state.
	 */
	void registerCommitTimeUpdateWhereTrigger(IUpdateWhereInfo updateWhereTriggerInfo) throws DatastoreTransactionException;

	/**
	 * May throw DatastoreTransactionException, like the commit time variant.
	 */
	void registerInsertionTimeUpdateWhereTrigger(IInsertionTimeUpdateWhereInfo triggerInfo) throws DatastoreTransactionException;

	/**
	 * The flag selects which of the two trigger lists the name is removed from.
	 */
	void unregisterUpdateWhereTrigger(final String triggerName, final boolean isCommitTimeTrigger) throws DatastoreTransactionException;

	/**
	 * Marks the initial transaction as impossible; isInitialTransactionPossible reports this
	 * afterwards.
	 */
	public void markInitialTransactionAsImpossible();

	/**
	 * Reports whether the initial transaction can still take place on this store.
	 */
	public boolean isInitialTransactionPossible();
}
