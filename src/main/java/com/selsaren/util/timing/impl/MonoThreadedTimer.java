package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;

import java.util.logging.Level;

/**
 * A single-threaded timer which stores the cumulated duration, the latest
 * duration and the count of all invocations.
 */
@Deprecated
public class MonoThreadedTimer {

	/** The duration accumulated through all runs. */
	protected long sum;

	/** Duration of the latest invocation. */
	protected long lastDuration;
	
	/** The accumulated count of this timer invocation. */
	protected int count;

	/** Timestamp of the latest start */
	protected long lastStarted = NOT_STARTED;

	/** logging policy */
	protected IStopWatchLoggingPolicy loggingPolicy = new ConstantLevelLoggingPolicy(Level.INFO);

	/**
	 * Construct a Timer. Namely: Set the accumulated count of this task to 0.
	 */
	public MonoThreadedTimer() {
		// Runs are counted when they start, so a running invocation is already included in the
		// count.
		count = 0;
	}

	/**
	 * Notify the starting of this task by getting the current date and time as start date and
	 * increasing the count.
	 */
	public void start() {
		this.lastStarted = System.nanoTime();
		count++;
	}

	/**
	 * Long.MAX_VALUE marks "not running"; a real nanoTime value is taken to never equal it.
	 */
	protected static final long NOT_STARTED = Long.MAX_VALUE;

	/**
	 * Notify the completion of this task by getting the current date and time and compute the
	 * elapsed time since the last start. Adds it to the accumulated duration. 
	 * @return duration
	 */
	public long stop() {
		assert NOT_STARTED != lastStarted;
		// nanoTime only gives elapsed time, so the duration is a difference of two readings, in
		// nanoseconds.
		lastDuration = System.nanoTime() - lastStarted;
		sum += lastDuration;
		// Reset so that isRunning() is false again and a second stop() fails the assertion.
		lastStarted = NOT_STARTED;
		return lastDuration;
	}
	
	public void setLoggingPolicy(IStopWatchLoggingPolicy newPolicy) {
		loggingPolicy = newPolicy;
	}
	
	public IStopWatchLoggingPolicy getLoggingPolicy() {
		return this.loggingPolicy;
	}
	
	public void clearAccumulated() {
		// Only the total is reset; count and lastDuration stay as they were.
		sum = 0;
	}
	
	public boolean isRunning() {
		return lastStarted != NOT_STARTED;
	}
	
	public int getCount() {
		return count;
	}

	public long getLastDuration() {
		return lastDuration;
	}
	
	public long getCumulatedDuration() {
		return sum;
	}

}
