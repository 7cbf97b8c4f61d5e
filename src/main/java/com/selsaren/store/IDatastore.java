package com.selsaren.store;

import com.selsaren.store.transaction.ITransactionManager;

/**
 * A datastore accepts transactions which can be either committed or rolled back.
 */
public interface IDatastore extends IReadableDatastore {

	/**
	 * Return the transaction manager that allows to create one transaction at a time.
	 *
	 * @return the transaction manager
	 */
	ITransactionManager getTransactionManager();

	/**
	 * Returns true only if data can not be modified.
	 *
	 * @return true only if data can not be modified.
	 */
	boolean isReadOnly();

}
