/*
 * Unchecked exception that signals a task was cancelled or interrupted. Every constructor forwards
 * its arguments unchanged to the matching QuartetRuntimeException constructor.
 */
package com.selsaren.util;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * The RuntimeException to throw when a task is known to be cancelled or interrupted.
 */
public class InterruptedTaskException extends QuartetRuntimeException {

	/** serialVersionUID */
	private static final long serialVersionUID = 3590946058073865245L;

	public InterruptedTaskException() {
		super();
	}

	public InterruptedTaskException(String message) {
		super(message);
	}

	public InterruptedTaskException(Throwable cause) {
		super(cause);
	}

	public InterruptedTaskException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Takes a bundle name, a message key and parameters in place of a literal message; the parent
	 * constructor receives them as given.
	 */
	public InterruptedTaskException(String bundle, String messageKey, Object... parameters) {
		super(bundle, messageKey, parameters);
	}

	public InterruptedTaskException(Throwable exception, String bundle, String messageKey, Object... parameters) {
		super(exception, bundle, messageKey, parameters);
	}

}
