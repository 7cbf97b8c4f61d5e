package com.selsaren.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 
 * Interface which can be used for an object to publish its completion state and allow external objects to wait
 * for its completion.
 * 
 */
public interface ICompletionSync {

	/**
	 * @return True if this object is complete, False otherwise.
	 */
	boolean isDone();

	/**
	 * Block the requesting Thread until completion is detected.
	 */
	void awaitCompletion();

	/**
	 * Block the requesting Thread until completion is detected.
	 * 
	 * @param timeout the timeout value.
	 * @param unit the timeout unit.
	 * @throws TimeoutException if the timeout is reached.
	 */
	void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException;

}
