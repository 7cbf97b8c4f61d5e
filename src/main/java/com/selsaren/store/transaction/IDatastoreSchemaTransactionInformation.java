package com.selsaren.store.transaction;

import com.selsaren.multiversion.IEpoch;

/**
 * Representation of a datastore schema transaction.
 *
 */
public interface IDatastoreSchemaTransactionInformation extends ITransactionInformation {

	/**
	 * @return the id of the transaction.
	 */
	public long getId();

	/**
	 * After a commit call, the new epoch (version of the datastore) can be retrieved.
	 *
	 * @return the epoch after the commit. If a transaction is rolled back then null is returned.
	 */
	public IEpoch getEpoch();

	/**
	 * @return the stores whose locks are acquired during this transaction.
	 */
	public int[] getLockedStores();
}
