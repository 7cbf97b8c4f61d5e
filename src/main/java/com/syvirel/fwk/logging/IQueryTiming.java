package com.syvirel.fwk.logging;

import java.util.Map;
import java.util.Set;

/**
 * The timing of a query, as it is logged.
 */
public interface IQueryTiming {

	/**
	 * @return the type of the query
	 */
	String getType();

	/**
	 * @return the epoch the query ran on, -1 in a transaction
	 */
	long getEpochId();

	/**
	 * @return the compilation time of the query, in ms
	 */
	long getCompilationTime();

	/**
	 * @return the execution time of the query, in ms
	 */
	long getExecutionTime();

	/**
	 * @return whether the query ran on the current thread
	 */
	boolean isOnCurrentThread();

	/**
	 * @return whether the outer references of the query are detected automatically
	 */
	boolean isAutoDetectOuterReference();

	/**
	 * @return the outer references forced on the query, by store
	 */
	Map<String, Set<String>> getForcedOuterReferences();

	/**
	 * @return whether the query fires a realtime change notification
	 */
	boolean isRealtime();

}
