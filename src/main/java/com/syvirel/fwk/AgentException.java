package com.syvirel.fwk;

/**
 * Thrown when an {@link IAgent} cannot change its state.
 */
public class AgentException extends QuartetException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param message the message
	 */
	public AgentException(String message) {
		// Checked, through QuartetException, so each life cycle call of IAgent declares it.
		super(message);
	}

}
