package com.selsaren.store.query.plan.condition;

/**
 * Specific exception used in case of illegal condition operand.<br>
 * <br>
 * This exception extends the {@link IllegalArgumentException} that is what should be thrown in case of illegal argument in a query.
 *
 */
public class IllegalConditionOperandException extends IllegalArgumentException {

	/** Serial version UID */
	private static final long serialVersionUID = -5205741263112644058L;

	/**
	 * Constructor of the exception.
	 *
	 * @param message The exception message.
	 */
	public IllegalConditionOperandException(String message) {
		super(message);
	}

	/**
	 * Constructor of the exception.
	 *
	 * @param operand The wrong operand.
	 * @param expectedClass The expected class of the operand.
	 */
	public IllegalConditionOperandException(Object operand, Class<?> expectedClass) {
		// The message is built by createMessage so both operand constructors produce the same
		// wording.
		super(createMessage(operand, expectedClass));
	}

	/**
	 * Constructor with cause.
	 *
	 * @param operand The wrong operand.
	 * @param expectedClass The expected class of the operand.
	 * @param cause The cause of this exception.
	 */
	public IllegalConditionOperandException(Object operand, Class<?> expectedClass, Throwable cause) {
		super(createMessage(operand, expectedClass), cause);
	}

	/**
	 * Creates a standard error message based on the provided operand and expected class.
	 *
	 * @param operand The wrong operand.
	 * @param expectedClass The expected class of the operand.
	 *
	 * @return The message
	 */
	public static String createMessage(Object operand, Class<?> expectedClass) {
		// A null operand gets its own message because operand.getClass() below would throw on
		// null; expectedClass must not be null in either branch.
		if (operand == null) {
			return "Query condition operand is null, should not be null and of type " + expectedClass.getSimpleName() + ".";
		} else {
			// The message names both the actual and the expected simple class names, such as "is
			// String but should be Integer".
			return "Query condition operand '" + operand + "' is of the wrong type, is " + operand.getClass().getSimpleName()
					+ " but should be " + expectedClass.getSimpleName() + ".";
		}
	}
}
