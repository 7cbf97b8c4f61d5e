package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;

import java.util.concurrent.atomic.AtomicLong;

/**
 * StatTimer implementation keeping track of maximum and minimum run duration.
 */
public class StatTimer extends Timer {

	/**
	 * Maximum duration, initialized at 0.
	 */
	protected final AtomicLong max = new AtomicLong(0);

	/**
	 * Minimum duration, initialized at Long.MAX_VALUE.
	 */
	protected final AtomicLong min = new AtomicLong(Long.MAX_VALUE);

	public StatTimer(IStopWatchLoggingPolicy loggingPolicy) {
		super(loggingPolicy);
	}

	/** {@inheritDoc} */
	@Override
	protected void onDuration(long duration) {
		super.onDuration(duration);

		// Lock-free update of the minimum and maximum durations
		long lmin;
		// Retry until the stored value is already at most the duration or the CAS wins; a
		// concurrent smaller value ends the loop.
		do {
			lmin = min.get();
		} while (duration < lmin && !min.compareAndSet(lmin, duration));

		// Same loop for the maximum. Before any run, max reads 0 and min reads Long.MAX_VALUE.
		long lmax;
		do {
			lmax = max.get();
		} while (duration > lmax && !max.compareAndSet(lmax, duration));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMaxDuration() {
		return max.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getMinDuration() {
		return min.get();
	}

}
