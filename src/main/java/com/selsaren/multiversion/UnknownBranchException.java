package com.selsaren.multiversion;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Runtime exception thrown on access to an unknown branch
 */
public class UnknownBranchException extends QuartetRuntimeException {

	/** Serial ID */
	private static final long serialVersionUID = -3317828982247097726L;

	/**
	 * Constructor
	 */
	public UnknownBranchException() {
		// Unchecked, thrown by getHead and markHead for a branch name they do not know.
		super();
	}

	/**
	 * Constructor
	 * @param message
	 */
	public UnknownBranchException(String message) {
		// Plain message form, with no bundle lookup.
		super(message);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public UnknownBranchException(Throwable cause) {
		// Wraps the lookup failure.
		super(cause);
	}

	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public UnknownBranchException(String message, Throwable cause) {
		// Keeps both a message and the underlying cause.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param bundle
	 * @param messageKey
	 * @param parameters
	 */
	public UnknownBranchException(String bundle, String messageKey, Object... parameters) {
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
	public UnknownBranchException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message plus the triggering exception.
		super(exception, bundle, messageKey, parameters);
	}
}
