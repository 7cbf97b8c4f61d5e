package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.IStopWatchLoggingPolicy;

import java.util.logging.Level;

/**
 * Displays timer information at a constant level whatever the duration.
 */
public class ConstantLevelLoggingPolicy implements IStopWatchLoggingPolicy {

	/**
	 * Returned whatever the duration.
	 */
	protected final Level level;

	/**
	 * Constructor 
	 */
	public ConstantLevelLoggingPolicy(Level level) {
		this.level = level;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Level getLevel(long duration) {
		return level;
	}

}
