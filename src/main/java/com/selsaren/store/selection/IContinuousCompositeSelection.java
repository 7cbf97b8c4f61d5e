package com.selsaren.store.selection;

import com.selsaren.condition.ICondition;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * A set of continuously updated {@link ISelection}s, each identified by its index.
 *
 * @see IFavoredContinuousCompositeSelection
 * @see ISelectionListener
 *
 */
public interface IContinuousCompositeSelection {

	/**
	 * @param i the id of a selection.
	 * @return the underlying {@link ISelection} at index i.
	 */
	public ISelection getSelection(int i);

	/**
	 * @param i the id of a selection.
	 * @return the store id matching with the {@link ISelection} returned by {@link #getSelection(int)} with the same id.
	 */
	public int getBaseStoreId(int i);

	/**
	 * @param i the id of a selection.
	 * @return the record format matching with the {@link ISelection} returned by {@link #getSelection(int)} with the same id.
	 */
	public IByteRecordFormat getRecordFormat(int i);
	
	/**
	 * @param i the id of a selection.
	 * @return the dictionary of the {@link ISelection} at index i
	 */
	public Records.IDictionaryProvider getDictionaries(int i);
	
	/**
	 * @return The number of managed selections.
	 */
	public int getSelectionCount();

	/**
	 * The notification that a transaction started.
	 *
	 * @param trxInfo the transaction initial information
	 * @param version the version of the datastore
	 *
	 * @see ISelectionListener#transactionStarted(IDatastoreVersion, ITransactionInformation)
	 */
	public void transactionStarted(IDatastoreVersion version, ITransactionInformation trxInfo);

	/**
	 * The notification that a transaction completed.  Once this method is called, the underlying {@link ISelection} has
	 * been prepared, so the listener is free to query for any updated information.
	 *
	 * @param version The new state of the datastore.
	 *
	 * @see ISelectionListener#transactionCommitted(IDatastoreVersion)
	 */
	public void transactionCommitted(IDatastoreVersion version);

	/**
	 * Rollback the current transaction performed in the listeners.
	 *
	 * @see ISelectionListener#transactionRolledBack()
	 */
	public void transactionRolledBack();

	/**
	 * To be called when the {@link IContinuousCompositeSelection} is ready to be listen to.
	 */
	public void isReadyForListen();

	/**
	 * Add the given listener to be notified when the underlying {@link ISelection} with the matching id is modified.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @param selectionId The id of one of the underlying {@link ISelection}s.
	 * @see ISelectionListener
	 */
	public void addListener(ISelectionListener listener, int selectionId);
	
	/**
	 * Add the given listener to be notified when the underlying {@link ISelection} with the matching id is modified.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @param selectionId The id of one of the underlying {@link ISelection}s.
	 * @param branch The name of the branch to be listened.
	 * @see ISelectionListener
	 */
	public void addListener(ISelectionListener listener, int selectionId, String branch);

	/**
	 * Add the given listener to be notified when the underlying {@link ISelection} with the matching id
	 * is modified AND the records in the selection match {@code condition}.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @param selectionId The id of one of the underlying {@link ISelection}s.
	 * @param condition {@link ICondition} filter to be applied on any record addition to the {@link ISelection}.
	 * @see ISelectionListener
	 */
	public void addListener(ISelectionListener listener, int selectionId, ICondition condition);
	
	/**
	 * Add the given listener to be notified when the underlying {@link ISelection} with the matching id
	 * is modified AND the records in the selection match {@code condition}.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @param selectionId The id of one of the underlying {@link ISelection}s.
	 * @param condition {@link ICondition} filter to be applied on any record addition to the {@link ISelection}.
	 * @param branch The name of the branch to be listened.
	 * @see ISelectionListener
	 */
	public void addListener(ISelectionListener listener, int selectionId, ICondition condition, String branch);

	/**
	 * Add the given listener to be notified when any underlying {@link ISelection}s
	 * is modified.
	 *
	 * The {@link ICompositeSelectionListener} will receive the {@link ISelection}'s ids in the same order as this
	 * {@link IContinuousCompositeSelection}'s {@link ISelection}s.
	 *
	 * @param listener {@link ICompositeSelectionListener} to notify of the underlying {@link ISelection}s changes. Cannot be null.
	 */
	public void addListener(ICompositeSelectionListener listener);

	/**
	 * @param listener {@link ICompositeSelectionListener} to notify of the underlying {@link ISelection}s changes. Cannot be null.
	 * @param branch The name of the branch to be listened.
	 * @see {@link #addListener(ICompositeSelectionListener)}
	 */
	public void addListener(ICompositeSelectionListener listener, String branch);
	
	/**
	 * @param listener {@link ICompositeSelectionListener} to notify of the underlying {@link ISelection}s changes. Cannot be null.
	 * @param conditions List of conditions to filter each {@link ISelection}.
	 * @see {@link #addListener(ICompositeSelectionListener)}
	 */
	public void addListener(ICompositeSelectionListener listener, List<ICondition> conditions);
	
	/**
	 * @param listener {@link ICompositeSelectionListener} to notify of the underlying {@link ISelection}s changes. Cannot be null.
	 * @param conditions List of conditions to filter each {@link ISelection}.
	 * @param branch The name of the branch to be listened.
	 * @see {@link #addListener(ICompositeSelectionListener)}
	 */
	public void addListener(ICompositeSelectionListener listener, List<ICondition> conditions, String branch);

	/**
	 * Remove the given listener.
	 *
	 * @param listener Previously registered listener.
	 * @throws NullPointerException when listener is null
	 */
	public void removeListener(ICompositeSelectionListener listener) throws NullPointerException;

	/**
	 * Remove the given listener.
	 *
	 * @param listener Previously registered listener.
	 * @throws NullPointerException when listener is null
	 */
	public void removeListener(ISelectionListener listener) throws NullPointerException;

	/**
	 * Stop the listening and processing on the delegate store.
	 */
	public void stop();
	
	/**
	 * Publish the transaction to the registered listeners.
	 * @param content The content of the transaction.
	 * @param parent The parent task.
	 */
	public void publishTransactionContent(ITransactionContent content, CountedCompleter<?> parent);

}
