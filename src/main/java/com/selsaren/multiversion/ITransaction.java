package com.selsaren.multiversion;

/**
 * Generic transaction interface. Specifies the transactions behaviors.
 */
public interface ITransaction {

	/**
	 * @return true if the transaction is empty, allowing to skip the commit process
	 */
	boolean isEmpty();
	
	/**
	 * Perform any necessary pre-commit operations for this transaction at the given epoch.
	 */
	void prepareCommit(IEpoch epoch);

	/** 
	 * Perform all necessary commit operations for this transaction at the given epoch.
	 */
	void commit(IEpoch epoch);
	
	/**
	 * Perform all necessary rollback operations for this transaction.
	 */
	void rollback();
}
