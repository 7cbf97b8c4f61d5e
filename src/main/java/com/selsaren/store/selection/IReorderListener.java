package com.selsaren.store.selection;

/**
 * A {@link IDelegateCompositeSelectionListener} that provides listeners for fast forwarded queries.
 *
 *
 */
public interface IReorderListener extends IDelegateCompositeSelectionListener {

	/**
	 * @param queryId the id of the query
	 * @return A {@link IClearableCompositeSelectionListener} associated to the given query.
	 */
	public IClearableCompositeSelectionListener getFastForwardQueryListener(long queryId);


}
