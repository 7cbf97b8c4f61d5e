package com.selsaren.multiversion;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Runtime exception thrown on access to an discarded epoch.
 * @see IVersionHistory#discard()
 */
public class DiscardedEpochException extends QuartetRuntimeException {
	
	/** Serial ID */
	private static final long serialVersionUID = -545174041228963215L;

	/**
	 * Constructor
	 */
	public DiscardedEpochException() {
		// Unchecked, raised when a version history has already discarded the requested epoch.
		super();
	}

	/**
	 * Constructor
	 * @param message
	 */
	public DiscardedEpochException(String message) {
		// Plain message form, with no bundle lookup.
		super(message);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public DiscardedEpochException(Throwable cause) {
		// Wraps the failure that revealed the discarded epoch.
		super(cause);
	}

	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public DiscardedEpochException(String message, Throwable cause) {
		// Keeps both a message and the underlying cause.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param bundle
	 * @param messageKey
	 * @param parameters
	 */
	public DiscardedEpochException(String bundle, String messageKey, Object... parameters) {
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
	public DiscardedEpochException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message plus the triggering exception.
		super(exception, bundle, messageKey, parameters);
	}
}
