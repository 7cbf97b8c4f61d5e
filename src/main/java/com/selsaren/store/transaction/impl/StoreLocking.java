package com.selsaren.store.transaction.impl;

import com.selsaren.store.transaction.IStoreLocking;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Default implementation of {@link IStoreLocking}
 *
 */
public class StoreLocking implements IStoreLocking {

	/**
	 * Locks handling the mutual exclusion of the transactions.
	 * Each transaction being started has to lock the corresponding stores.
	 * Each common store between the 2 transactions will be handled serially between the 2 transactions
	 */
	protected final ReentrantLock[] storesLocks;

	/**
	 * Creates a Store Locking
	 * @param numberOfStores the number of stores handled by the transaction managers
	 */
	public StoreLocking(int numberOfStores) {
		// Lock index equals store id, so ids must be below numberOfStores. The locks are
		// reentrant, so a thread can lock a store again without deadlock.
		this.storesLocks = new ReentrantLock[numberOfStores];
		for (int i = 0; i < numberOfStores; i++) {
			this.storesLocks[i] = new ReentrantLock();
		}
	}

	@Override
	public ReentrantLock getStoreLock(int storeId) {
		return storesLocks[storeId];
	}

	@Override
	public String toString() {
		return "StoreLocking [storesTransactionId=" + Arrays.toString(storesLocks) + "]";
	}
}
