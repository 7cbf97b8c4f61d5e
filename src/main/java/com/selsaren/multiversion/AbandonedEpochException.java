package com.selsaren.multiversion;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Runtime exception thrown on access to an abandoned epoch.
 * @see IEpochHistory#markEpoch(long)
 */
public class AbandonedEpochException extends QuartetRuntimeException {

	/** Serial ID */
	private static final long serialVersionUID = 9193281679458138279L;

	/**
	 * Constructor
	 */
	public AbandonedEpochException() {
		// Unchecked, so markEpoch callers need no throws clause but must expect this when the
		// epoch is gone.
		super();
	}

	/**
	 * Constructor
	 * @param message
	 */
	public AbandonedEpochException(String message) {
		// Plain message form, with no bundle lookup.
		super(message);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public AbandonedEpochException(Throwable cause) {
		// Wraps a lower-level failure met while accessing the abandoned epoch.
		super(cause);
	}

	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public AbandonedEpochException(String message, Throwable cause) {
		// Keeps both a message and the underlying cause.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param bundle
	 * @param messageKey
	 * @param parameters
	 */
	public AbandonedEpochException(String bundle, String messageKey, Object... parameters) {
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
	public AbandonedEpochException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message plus the triggering exception.
		super(exception, bundle, messageKey, parameters);
	}
}
