package com.selsaren.store.transaction;

/**
 * Representation of a transaction.
 *
 */
public interface ITransactionInformation {

	/**
	 * @return the time when the transaction was created.
	 */
	public long getCreationTime();

	/**
	 * @return the name of the branch of the transaction.
	 */
	public String getBranch();

	/**
	 * @return whether the transaction is a shadow transaction.
	 */
	public boolean isShadow();
}
