package com.selsaren.store.replication;

/**
 * Interface for fast forward handler.
 */
public interface ILogFastForwarder extends Runnable {

	/** Stop thread */
	void stop();
	
	/** Reset to beginning */
	void reset();
}
