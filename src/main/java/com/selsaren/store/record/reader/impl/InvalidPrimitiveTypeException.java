package com.selsaren.store.record.reader.impl;

/**
 * Exception thrown when attempting to read or write a value as
 * a primitive type that does not match its physical type.
 */
public class InvalidPrimitiveTypeException extends Exception {

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = 5673097140705684959L;

	protected final String expectedType;
	/**
	 * Holds the full type descriptor as passed by callers, not the physical type taken from it.
	 */
	protected final int actualType;

	/**
	 * Constructor.
	 * @param expectedType String representation of the expected type.
	 * @param actualType The actual type.
	 */
	public InvalidPrimitiveTypeException(final String expectedType, final int actualType) {
		// No message is passed to the superclass, so getMessage() returns null; use the two
		// getters instead.
		this.expectedType = expectedType;
		this.actualType = actualType;
	}

	public String getExpectedType() {
		return this.expectedType;
	}

	public int getActualType() {
		return this.actualType;
	}

}
