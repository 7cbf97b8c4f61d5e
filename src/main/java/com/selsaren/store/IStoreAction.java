package com.selsaren.store;

import java.util.concurrent.CountedCompleter;

/**
 * Action to apply asynchronously on a store.
 */
public interface IStoreAction {

	/**
	 * Submit a new task.
	 *
	 * @param completer the completer to complete when the task is done.
	 * @param store the store on which apply the task.
	 */
	public void submit(CountedCompleter<?> completer, IMultiVersionStore store);

}
