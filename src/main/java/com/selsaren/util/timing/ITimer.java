package com.selsaren.util.timing;

/**
 * A Timer can be started and stopped. We can get the cumulated
 * duration since creation (or last reset) of the timer. 
 * 
 *
 */
public interface ITimer {

	/**
	 * Queries the current time and keeps it.
	 */
	void start();

	/**
	 * Queries the current time, computes the new cumulated duration for this
	 * timer and returns the duration of the current execution.
	 *  
	 * @return last execution duration
	 * @throws IllegalStateException if the timer is already stopped
	 */
	long stop() throws IllegalStateException;

	/**
	 * The policy picks the logging level from a run's duration.
	 */
	void setLoggingPolicy(IStopWatchLoggingPolicy loggingPolicy);

	/**
	 * Pairs with setLoggingPolicy.
	 */
	IStopWatchLoggingPolicy getLoggingPolicy();

	/**
	 * Reset the cumulated count and duration to 0.
	 */
	void clearAccumulated();

	/**
	 * @return true if the timer has been started and not yet stopped.
	 */
	boolean isRunning();

	/**
	 * @return cumulated duration of all executions
	 */
	long getCumulatedDuration();

	/**
	 * @return average execution duration
	 */
	long getMeanDuration();
	
	/**
	 * @return minimum duration for any previous execution
	 */
	long getMinDuration();
	
	/**
	 * @return maximum duration for any previous execution
	 */
	long getMaxDuration();
	
	/**
	 * @return number of times the timer has been called
	 */
	long getCount();

	/**
	 * If this timer is concurrent this method should also return the level of
	 * parallelism (how many concurrent calls did this timer receive).
	 *  
	 * @return number of parallel executions
	 */
	int getParallelism();

}
