/*
 * Extends TransactionManager with transactions that start switched off. The manager is built
 * without a log handler and reports no transaction support until enableTransactions installs a
 * handler and sets the flag. That call succeeds at most once; calling it again, or after a handler
 * has been set, throws IllegalStateException.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.log.ILogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.store.transaction.IDatastoreSchemaTransactionManager;

/**
 * {@link ITransactionManager} that disables transactions until they are enabled
 * with a log handler.
 */
public class ReplicaTransactionManager extends TransactionManager {
	/**
	 * Set to true only inside enableTransactions and never reset here.
	 */
	protected boolean transactionEnabled = false;

	// ----------------------------------------
	// C-tor
	// ----------------------------------------

	public ReplicaTransactionManager(final IDatastoreSchemaTransactionManager schema) throws LogWriteException {
		super(schema, null);
	}

	protected void setLogHandler(ILogHandler logHandler) throws LogWriteException {
		this.logHandler = logHandler;
	}

	@Override
	public boolean supportsTransactions() {
		return transactionEnabled;
	}

	@Override
	public void enableTransactions(ILogHandler logHandler)
			throws IllegalStateException, UnsupportedOperationException, LogWriteException {
		// Both conditions must hold, so a handler set earlier through setLogHandler also makes
		// this call throw, even if the flag is still false.
		if (this.logHandler == null && !transactionEnabled) {
			setLogHandler(logHandler);
			transactionEnabled = true;
		} else {
			throw new IllegalStateException("Either the transactions are already supported "
					+ "or a log handler is already set on this transaction manager.");
		}
	}
}
