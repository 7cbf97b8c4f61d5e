package com.selsaren.multiversion;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * To indicate that a given functionality is not allowed by the current license
 */
public class LicenseRuntimeException extends QuartetRuntimeException {

	/** Serial ID */
	private static final long serialVersionUID = -1981567317810267080L;

	/**
	 * Constructor
	 */
	public LicenseRuntimeException() {
		// Unchecked, so licensing checks can abort anywhere without declared throws.
		super();
	}

	/**
	 * Constructor
	 * @param message
	 */
	public LicenseRuntimeException(String message) {
		// Plain message form, with no bundle lookup.
		super(message);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public LicenseRuntimeException(Throwable cause) {
		// Wraps the failure raised while checking the license.
		super(cause);
	}

	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public LicenseRuntimeException(String message, Throwable cause) {
		// Keeps both a message and the underlying cause.
		super(message, cause);
	}

	/**
	 * Constructor
	 * @param bundle
	 * @param messageKey
	 * @param parameters
	 */
	public LicenseRuntimeException(String bundle, String messageKey, Object... parameters) {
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
	public LicenseRuntimeException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		// Bundle-based message plus the triggering exception.
		super(exception, bundle, messageKey, parameters);
	}
}
