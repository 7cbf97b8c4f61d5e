package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Checked exception of the framework, whose message is either given or read from a resource
 * bundle by key, with its parameters filled in.
 */
public class QuartetException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	public QuartetException() {
		super();
	}

	/**
	 * Constructor
	 * @param message the message
	 */
	public QuartetException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * @param cause the cause
	 */
	public QuartetException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor
	 * @param message the message
	 * @param cause the cause
	 */
	public QuartetException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor whose message is read from a resource bundle.
	 * @param bundle the base name of the resource bundle
	 * @param messageKey the key of the message in the bundle
	 * @param parameters the parameters of the message
	 */
	public QuartetException(String bundle, String messageKey, Object... parameters) {
		// The message is formed once, here, from the bundle and parameters. A Throwable given
		// after the key becomes a parameter, not the cause.
		super(MessageUtil.formMessage(bundle, messageKey, parameters));
	}

	/**
	 * Constructor whose message is read from a resource bundle.
	 * @param cause the cause
	 * @param bundle the base name of the resource bundle
	 * @param messageKey the key of the message in the bundle
	 * @param parameters the parameters of the message
	 */
	public QuartetException(Throwable cause, String bundle, String messageKey, Object... parameters) {
		// The cause comes first so that this form stays apart from the varargs one above.
		super(MessageUtil.formMessage(bundle, messageKey, parameters), cause);
	}

}
