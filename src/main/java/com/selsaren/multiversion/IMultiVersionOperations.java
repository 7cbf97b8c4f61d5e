package com.selsaren.multiversion;

/**
 * The basic MultiVersion operations.
 */
public interface IMultiVersionOperations {

	/**
	 * <p>Commit the changes of the current transaction, does nothing if no transaction has been initialized.</p>
	 * @param epoch the created epoch of the ongoing transaction
	 * @return the committed version
	 */
	IVersion commit(IEpoch epoch);
	
	/**
	 * Call this method to cancel the current transaction if any. Does nothing if there is no current transaction.
	 */
	void rollback();
	
}
