package com.selsaren.store.transaction;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives access to a ReentrantLock for each store, looked up by store id.
 */
public interface IStoreLocking {
	
	/**
	 * Get the lock for the store given in parameter.
	 * @param storeId the store for which to get the lock
	 * @return the associated lock
	 */
	public ReentrantLock getStoreLock(int storeId);

}
