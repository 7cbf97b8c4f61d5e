package com.selsaren.store.replication;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Interface for selector channels listeners
 */
public interface ISelectableChannelListener extends Runnable
{

	/**
	 * Stop the listener
	 * @throws QuartetRuntimeException 
	 */
	void stop() throws QuartetRuntimeException;
}
