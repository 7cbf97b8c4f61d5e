package com.selsaren.util.timing;

import java.io.OutputStream;

/**
 * <p>
 * A stop watch provides a way to keep track of the time elapsed between two or more portions of a
 * code. Stop watches can be nested in order to compute the percentage of time passed in one method
 * of the time passed in another. A stopwatch and its timers are not thread safe (but may be
 * synchronized using an holder style synchronization, i.e. using the holder lock to synchronize
 * starts and stops on the stop watch object).<br/>
 * Here's an example:
 * </p>
 * 
 * <pre>
 * iStopWatch.start("Method one");
 * iStopWatch.start("Method two"); // loop inside method two :
 * iStopWatch.start("sum");
 * sum += i;
 * iStopWatch.stop("sum");
 * iStopWatch.start("product");
 * iStopWatch.stop("product");
 * iStopWatch.stop("Method two");
 * iStopWatch.stop("Method one");
 *
 * iStopWatch.setChild("Method two", "sum");
 * iStopWatch.setChild("Method two", "product");
 *
 * iStopWatch.printTimings();
 * </pre>
 */
public interface IStopWatch {

	/**
	 * Name of the JVM startup parameter (flag) which disables the stop watch.
	 */
	 String JVM_PARAMETER_NAME = "stopwatch.disabled";
	/**
	 * Starts the stop watch.
	 * 
	 * @param name the name of the new timer
	 */
	void start(String name);

	/**
	 * Stops the current timer associated with this name.
	 * <p/>
	 * You can call <code>stop("")</code> to stop a timer created with <code>start("")</code>. An
	 * exception is thrown if the name is not found.
	 * 
	 * @param name the name of the timer that we want to terminate 
	 * @return the execution time (cumulated execution time only in the case of nested timers), or
	 *         null
	 */
	Long stop(String name);

	/**
	 * Clear all the timers data that is linked to a given name. This includes all the children of
	 * the timers and their contribution to the cumulated duration of the parent timers.
	 * 
	 * @param name The name of the parent timer
	 */
	void clearAccumulated(String name);

	/**
	 * Links a child timer <code>child</code> to a parent timer <code>parent</code>. When the
	 * child is stopped, its duration is substracted from the parent timer.
	 * <p/>
	 * For example, the method <code>void run() { ... }</code> might 
	 * execute a cleanup procedure that is started with <code>iStopWatch.start("cleanup")</code>, and that is
	 * usually ended with <code>iStopWatch.stop("")</code>.
	 * <p/>
	 * This method call link the timer "cleanup" (even if none with this name exists yet) to the
	 * timer of "run".
	 * <p/>
	 * It is extremely important if you want to find out how much time a procedure used itself
	 * (without taking child/sub tasks in account).
	 * 
	 * @param child the name of the child timer
	 * @param parent the name of the parent timer
	 */
	void setChild(String child, String parent);

	/**
	 * Sets the legend of the timer for this particular name
	 * 
	 * @param name The timer name
	 * @param legend The new legend
	 */
	void setLegend(String name, String legend);
	
	/**
	 * Produces a detailed string describing the time spent.
	 * 
	 * @see #printTimings(int[], OutputStream)  
	 */
	void printTimings();

	/**
	 * Produces a detailed string describing the time spent inside timers and sub-timers.
	 * <P>
	 * Use the mask to tell what information are printed:
	 * <li><code>LONG_PRINT</code> print the mean duration, min, max, percent,... as long as a
	 * calls count.
	 * <li><code>SHORT_PRINT</code> prints only the cumulated duration. This overrides
	 * <code>LONG_PRINT</code>
	 * <li><code>PRINT_STATS</code> is used if the stopwatch is a StatStopWatch, and display min &
	 * max.
	 * <li><code>TREE_STYLE</code> replaces the default opening braces by a symbol.
	 * </P>
	 * 
	 * @param timerNames names of the timers
	 * @param stream the stream to dump the data to
	 */
	void printTimings(int[] timerNames, OutputStream stream);

	/**
	 * Prints the legend of all the timers managed by the stop watch.
	 */
	void printTimingLegend();

	/**
	 * Sets the default logging policy for all timers created in this stop watch.
	 * 
	 * @param loggingPolicy the policy
	 */
	void setDefaultLoggingPolicy(IStopWatchLoggingPolicy loggingPolicy);

	/**
	 * Sets the logging policy of the timer with the given name.
	 * 
	 * @param name The timer name
	 * @param loggingPolicy the policy to associate to the timer
	 */
	void setLoggingPolicy(String name, IStopWatchLoggingPolicy loggingPolicy);

	/**
	 * Returns the timer associated with the given name. The method creates such a timer if it
	 * does not exist.
	 * <p/>
	 * For performance reasons, we can eventually use a timer directly to avoid the name lookups
	 * induced by {@link #start(String)} and {@link #stop(String)}.
	 * 
	 * @param name the timer name
	 * @return timer for the given name (create one if it does not exist)
	 */
	ITimer getTimer(String name);

	/**
	 * Force the "pure time sum" mode which is used for parallel execution tasks:<br/>
	 * Counting and min/max information is collected and displayed successfully, but the time 
	 * attributed to this timer does not induce any duration deduction for the time spent in 
	 * this timer relative to its parent or sibling timers. 
	 * <p>
	 * If the parent task actually stopped its timer before its child has finished, then the child
	 * task time will added onto the parent's total time if the parent timer is already stopped.
	 *  
	 * @param name The {@link ITimer} name among which this timer is pure sum.
	 */
	void setPureSum(String name);
}
