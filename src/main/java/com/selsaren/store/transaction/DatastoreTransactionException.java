package com.selsaren.store.transaction;

import com.syvirel.fwk.QuartetException;

/**
 * General exception thrown by a {@link ITransactionManager}.
 *
 */
public class DatastoreTransactionException extends QuartetException {

	/** Serial ID */
	private static final long serialVersionUID = 1719776808493728328L;

	/**
	 * See {@link QuartetException#QuartetException(String, String, Object...)}
	 */
	public DatastoreTransactionException(String bundle, String msgKey, Object... parameters) {
		// These constructors only delegate to QuartetException, where the bundle and message key
		// are resolved.
		super(bundle, msgKey, parameters);
	}

	/**
	 * See
	 * {@link QuartetException#QuartetException(Throwable, String, String, Object...)}
	 */
	public DatastoreTransactionException(Throwable e, String bundle, String msgKey, Object... parameters) {
		super(e, bundle, msgKey, parameters);
	}

	/**
	 * Instantiates a new datastore transaction exception.
	 */
	public DatastoreTransactionException() {
		// The no-argument form carries neither a message nor a cause.
		super();

	}

	/**
	 * Instantiates a new datastore transaction exception.
	 *
	 * @param message
	 *            the message
	 */
	public DatastoreTransactionException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new datastore transaction exception.
	 *
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public DatastoreTransactionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Instantiates a new datastore transaction exception.
	 *
	 * @param cause
	 *            the cause
	 */
	public DatastoreTransactionException(Throwable cause) {
		super(cause);

	}

}
