package com.selsaren.store.selection;

import com.selsaren.condition.ICondition;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.impl.Records;

/**
 * A selection that is constantly updating in response to underlying changes.
 * This result is constantly updated in response to new changes entering the Datastore
 * transaction-by-transaction, so the underlying {@link ISelection} as reported by
 * {@link #getSelection()} reflects the latest choice of values.
 *
 * It is also possible to add an {@link ISelectionListener} on the {@link ISelection}. This
 * listener will receive all the changes on the given {@link ISelection} once it has been modified.
 *
 *
 */
public interface IContinuousSelection {


	/**
	 * @return the current {@link ISelection}.
	 */
	public ISelection getSelection();

	/**
	 * The {@link IByteRecordFormat} of the underlying {@link #getSelection() ISelection}.
	 * @return
	 * 		{@link IByteRecordFormat} of the underlying {@link ISelection};
	 * @see {@link ISelectionMetadata#getRecordFormat()}
	 */
	public IByteRecordFormat getRecordFormat();

	/**
	 * The store id of the underlying {@link #getSelection() ISelection}.
	 * @see {@link ISelectionMetadata#getBaseStoreId()}
	 * @return the {@code int} representing the store id of the underlying {@link #getSelection() ISelection}.
	 */
	public int getBaseStoreId();

	/**
	 * To be called when the {@link IContinuousSelection} is ready to be listened to.
	 */
	public void isReadyForListen();

	/**
	 * Add the given listener to be notified when the underlying {@link ISelection} is modified.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @see ISelectionListener
	 */
	public void addListener(ISelectionListener listener) throws NullPointerException;

	/**
	 * Add the given listener to be notified when the underlying {@link #getSelection() ISelection} is modified AND the records in the selection match
	 * {@code condition}.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @param condition {@link ICondition} filter to be applied on any record addition to the {@link ISelection}.
	 * @see ISelectionListener
	 */
	public void addListener(ISelectionListener listener, ICondition condition) throws NullPointerException;

	/**
	 * Add the given listener to be notified when the underlying {@link #getSelection() ISelection} is modified AND the records in the selection match
	 * {@code condition} on the branch {@code branch}.
	 *
	 * @param listener {@link ISelectionListener} to register.
	 * @param condition {@link ICondition} filter to be applied on any record addition to the {@link ISelection}.
	 * @param branch The name of the branch to be listened.
	 * @see ISelectionListener
	 */
	public void addListener(
		ISelectionListener listener,
		ICondition condition,
		String branch) throws NullPointerException;

	/**
	 * Remove the given listener.
	 *
	 * @param listener Previously registered listener.
	 * @throws NullPointerException when listener is null
	 */
	public void removeListener(ISelectionListener listener) throws NullPointerException;

	/**
	 * @see {@link ISelectionMetadata#getDictionaries()}
	 */
	public Records.IDictionaryProvider getDictionaries();

	/**
	 * Stop the listening and processing on the delegate store.
	 */
	public void stop();

}
