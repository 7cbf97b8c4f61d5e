package com.selsaren.multiversion;

/**
 * Specifies a multiVersion behavior under transaction. 
 * <p>
 * Specifies a multiVersion store behaviors to manage the creation or version
 * commit / rollback of transactions.
 * </p>
 * 
 * @see IMultiVersion
 */
public interface ITransactionalMultiVersion extends IMultiVersion, IMultiVersionOperations {

	/**
	 * @return the initialized transaction
	 * @see #getOrCreateTransaction()
	 */
	ITransaction getTransaction();
	
	/**
	 * Returns the ongoing transaction related to the current multi-version,
	 * or creates a new one.
	 * @return the current ongoing transaction or a new empty one (if no transaction has been initialized).
	 */
	ITransaction getOrCreateTransaction();
	
	/**
	 * Stops/releases the ongoing transaction, if any.
	 */
	@Override
	void rollback();
}
