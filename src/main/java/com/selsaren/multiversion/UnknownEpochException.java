package com.selsaren.multiversion;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Runtime exception thrown on access to an unknown epoch.
 */
public class UnknownEpochException extends QuartetRuntimeException {

	/** Serial ID */
	private static final long serialVersionUID = 9193281679458138279L;

	/**
	 * Constructor
	 */
	public UnknownEpochException() {
		// This shares its serialVersionUID value with AbandonedEpochException; the two are still
		// separate classes.
		super();
	}

	/**
	 * Constructor
	 * @param message
	 */
	public UnknownEpochException(String message) {
		// Plain message form, with no bundle lookup.
		super(message);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public UnknownEpochException(Throwable cause) {
		// Wraps the lookup failure.
		super(cause);
	}

	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public UnknownEpochException(String message, Throwable cause) {
		// Keeps both a message and the underlying cause.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param bundle
	 * @param messageKey
	 * @param parameters
	 */
	public UnknownEpochException(String bundle, String messageKey, Object... parameters) {
		// The message is resolved from the resource bundle by key, with parameters filled in.
		super(bundle, messageKey, parameters);
	}

	/**
	 * Constructor
	 * @param exception
	 * @param bundle
	 * @param messageKey
	 * @param parameters
	 */
	public UnknownEpochException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message plus the triggering exception.
		super(exception, bundle, messageKey, parameters);
	}
}
