package com.selsaren.store;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * A ConfigurationException is a runtime error that is thrown when trying to use a datastore that is
 * not correctly configured.
 */
public class ConfigurationException extends QuartetRuntimeException {

	/** Recommended action to solve the error */
	protected final String recommendedAction;

	/** Serial Version UID */
	private static final long serialVersionUID = 5529868761165466027L;

	/**
	 * Creates a ConfigurationException
	 *
	 * @param message         message describing the exception
	 * @param recommendedAction describes the action that the user should take to solve the error
	 */
	public ConfigurationException(final String message, final String recommendedAction) {
		// Delegates with a null cause, so there is one place where the message and the recommended
		// action are combined.
		this(message, recommendedAction, null);
	}

	/**
	 * Creates a ConfigurationException
	 *
	 * @param message         message describing the exception
	 * @param recommendedAction describes the action that the user should take to solve the error
	 * @param cause an exception
	 */
	public ConfigurationException(final String message, final String recommendedAction, final Throwable cause) {
		// The recommended action is appended to the message so that logs and stack traces show it
		// even when getRecommendedAction is never called.
		super(message + " Recommended action: " + recommendedAction, cause);

		// Kept apart from the message so callers can read the action on its own; it may be null if
		// the caller passed null.
		this.recommendedAction = recommendedAction;
	}

	/**
	 * @return a recommended action that the user should take to solve the error
	 */
	public String getRecommendedAction() {
		// Returns the action exactly as it was given, without the message text that was prepended
		// in the exception message.
		return recommendedAction;
	}

}
