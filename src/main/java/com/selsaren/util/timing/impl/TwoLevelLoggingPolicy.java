package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;

import java.util.logging.Level;

/**
 * Hard-coded logging policy which :<br>
 * - Log in "fastLevel" if the duration is smaller than "limitDuration" (in nanoseconds)<br>
 * - Log in "slowLevel" if the duration is bigger than "limitDuration" (or equal)<br>
 */
public class TwoLevelLoggingPolicy implements IStopWatchLoggingPolicy {
	/** The level at which durations below the limit are recorded */
	protected final Level fastLevel;
	/** The level at which durations at or above the limit are recorded */
	protected final Level slowLevel;
	/** The duration (in nanoseconds) after which logs are made at the slow level */
	protected final long limitDuration;

	public TwoLevelLoggingPolicy(Level fastLevel, Level slowLevel, long limitDuration) {
		this.fastLevel = fastLevel;
		this.slowLevel = slowLevel;
		this.limitDuration = limitDuration;
	}

	@Override
	public Level getLevel(final long durationNs) {
		// Strictly less than the limit is fast; a duration exactly equal to the limit is logged at
		// the slow level.
		if (this.limitDuration > durationNs) {
			return this.fastLevel;
		}
		return this.slowLevel;
	}
}
