package com.selsaren.util.timing.impl;

import com.selsaren.concurrent.impl.ConcurrentStack;
import com.selsaren.util.timing.IStopWatchLoggingPolicy;
import com.selsaren.util.timing.ITimer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Implementation of the timer using a concurrent stack to store the start times.
 * Accumulations and sum is done on the fly.
 */
public class Timer implements ITimer {
	/** A reusable instance of the exception to save performance (we don't care about building a meaningful stack trace) */
	protected static final UnsupportedOperationException UOE = new UnsupportedOperationException();

	/** The total duration cumulated. */
	protected final LongAdder sum;
	/** Stores the start time of each concurrent execution of this timer */
	protected final ConcurrentStack<LongNode> durations = new ConcurrentStack();
	/** The total number of execution of this timer, all threads included. */
	protected final LongAdder count;
	/** The logging policy for this timer. */
	protected IStopWatchLoggingPolicy loggingPolicy;
	/** Duration returned when timer measurement is invalidated */
	public static final long INCORRECT_DURATION = -1;
	/** The maximum parallelism reached by this timer. Used to detect inconsistent measurements. */
	protected final AtomicInteger maxParallelism;

	public Timer(IStopWatchLoggingPolicy loggingPolicy) {
		this.sum = new LongAdder();
		this.count = new LongAdder();
		this.maxParallelism = new AtomicInteger();
		this.loggingPolicy = loggingPolicy;
	}

	@Override
	public void start() {
		// push returns the stack size after the push, which is the number of runs of this timer in
		// progress at that moment.
		final int size = this.durations.push(new LongNode(System.nanoTime()));
		int currentMaxParallelism;
		// CAS loop that only ever raises the maximum; it exits as soon as another thread has
		// already stored a value at least as large.
		do {
			currentMaxParallelism = this.maxParallelism.get();
		} while (size > currentMaxParallelism && !this.maxParallelism.compareAndSet(currentMaxParallelism, size));
		this.count.increment();
	}

	@Override
	public long stop() throws IllegalStateException {
		final long duration;
		try {
			long now = System.nanoTime();
			// With concurrent runs, pop returns the most recent start time, which may belong to
			// another thread, so a single duration can be mismatched even though the total is
			// still summed.
			long lastStart = this.durations.pop().getValue();
			duration = now - lastStart;
		} catch (NullPointerException npe) {
			throw new IllegalStateException("Timer was stopped more times than it was started.", npe);
		}

		this.sum.add(duration);
		this.onDuration(duration);

		/*
		 * If more than one start call was performed in parallel, the measured duration is not accurate
		 * so we return INCORRECT_DURATION to prevent any display
		 */
		if (this.maxParallelism.get() < 2) {
			return duration;
		} else {
			return INCORRECT_DURATION;
		}
	}

	/**
	 * Hook to retrieve measured duration.
	 * Do nothing by default, can be overriden by inheriting classes
	 * to access computed duration.
	 * 
	 * @param duration the measured duration in nanoseconds
	 */
	protected void onDuration(final long duration) {

	}

	@Override
	public void setLoggingPolicy(IStopWatchLoggingPolicy newPolicy) {
		this.loggingPolicy = newPolicy;
	}

	@Override
	public IStopWatchLoggingPolicy getLoggingPolicy() {
		return this.loggingPolicy;
	}

	@Override
	public void clearAccumulated() {
		// Count and sum are reset one after the other, so a mean read in between can be
		// inconsistent. Runs still in progress stay on the stack and are added once they stop.
		this.count.reset();
		this.sum.reset();
	}

	@Override
	public boolean isRunning() {
		return !this.durations.isEmpty();
	}

	@Override
	public long getCumulatedDuration() {
		return this.sum.sum();
	}

	@Override
	public long getMaxDuration() {
		throw UOE;
	}
	
	@Override
	public long getMinDuration() {
		throw UOE;
	}
	
	@Override
	public long getMeanDuration() {
		final long fcount = this.count.sum();
		final long fsum = this.sum.sum();
		// Integer division in nanoseconds; returns 0 when the timer has never started, instead of
		// dividing by zero.
		return fcount == 0 ? 0 : fsum / fcount;
	}

	@Override
	public long getCount() {
		return this.count.sum();
	}

	/**
	 * Wrapper for a primitive long to be stored in the concurrent stack
	 */
	protected static class LongNode extends ConcurrentStack.ANode<LongNode> {
		/** The wrapped value */
		protected final long value;

		public LongNode(long value) {
			super();
			this.value = value;
		}

		public long getValue() {
			return this.value;
		}
	}

	@Override
	public int getParallelism() {
		return this.maxParallelism.get();
	}
}
