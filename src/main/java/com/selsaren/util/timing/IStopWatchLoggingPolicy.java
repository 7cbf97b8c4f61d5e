package com.selsaren.util.timing;

import java.util.logging.Level;

/**
 * Logging policies are used to determine the logging {@link Level} that is associated to a
 * timers depending on the execution time.
 */
public interface IStopWatchLoggingPolicy {

	/**
	 * Returns the logging level associated with the given duration.
	 * 
	 * @param duration the duration
	 * @return the logging level
	 */
	Level getLevel(long duration);
}
