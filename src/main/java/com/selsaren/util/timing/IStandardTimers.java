package com.selsaren.util.timing;

/**
 * Some timer names used in various locations of the code.
 */
public interface IStandardTimers {

	/**
	 * Timer for load operations.
	 */
	String LOAD = "load";

	/**
	 * Timer for transaction related operations.
	 */
	String TRANSACTION = "transaction";

	/**
	 * Timer for source related operations.
	 */
	String SOURCES = "sources";
}
