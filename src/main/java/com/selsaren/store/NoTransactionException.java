package com.selsaren.store;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Thrown when a write, a commit or a rollback is asked while no transaction is in progress, or on a
 * store that the current transaction did not open for writing.
 */
public class NoTransactionException extends QuartetRuntimeException {

	/** Serial Version UID */
	private static final long serialVersionUID = -3306489614426128907L;

	/**
	 * Creates the exception without a message.
	 */
	public NoTransactionException() {
		// No message is set, so only the type of the exception tells that no transaction applied
		// to the write, commit or rollback.
		super();
	}

	/**
	 * Creates the exception.
	 *
	 * @param message message describing why no transaction applies
	 */
	public NoTransactionException(String message) {
		super(message);
	}

}
