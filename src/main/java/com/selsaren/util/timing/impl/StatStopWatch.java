package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;

/**
 * The {@link StatStopWatch} is a {@link StopWatch} using {@link StatTimer} instead of the classic
 * {@link Timer}.<br>
 * Such timers compute some additional data updated at every call of the stop method:
 * <ul>
 * <li>The maximum measured execution time
 * <li>The minimum measured execution time
 * </ul>
 */
public class StatStopWatch extends StopWatch {

	/** {@inheritDoc} */
	@Override
	protected ITimer createTimer(IStopWatchLoggingPolicy loggingPolicy) {
		// The stop watch builds all its timers through this factory, so every timer is a
		// StatTimer.
		return new StatTimer(loggingPolicy);
	}

	@Override
	public boolean hasStats() {
		// Signals that min and max can be read, for example when printing stats.
		return true;
	}

}
