/*
 * Implements every timer operation as a no-op: start, the policy setter and clearing record
 * nothing, stop and the cumulated duration report zero, and the timer never reports itself
 * running. The statistics getters throw instead of returning a value.
 */
package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;

import java.util.logging.Level;

/**
 * Timer implementation doing no operation. This is used for example if
 * {@link com.selsaren.util.timing.IStopWatch#JVM_PARAMETER_NAME disabling} is requested.
 */
public class NoopTimer implements ITimer {

	/**
	 * One shared exception instance, created once, is thrown by every statistics getter.
	 */
	protected static final UnsupportedOperationException UOE = new UnsupportedOperationException();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long stop() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLoggingPolicy(IStopWatchLoggingPolicy loggingPolicy) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStopWatchLoggingPolicy getLoggingPolicy() {
		// Each call builds a new policy that gives level ALL for any duration.
		return new ConstantLevelLoggingPolicy(Level.ALL);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearAccumulated() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRunning() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getCumulatedDuration() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMeanDuration() {
		throw UOE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMaxDuration() {
		throw UOE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMinDuration() {
		throw UOE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getCount() {
		// Callers that read counts or averages must handle this exception.
		throw UOE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getParallelism() {
		throw UOE;
	}

}
