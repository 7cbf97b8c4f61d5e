package com.selsaren.store.replication;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Interface for replication handlers
 */
public interface IReplicationHandler
{

	/**
	 * Stop the replication handler
	 * @throws QuartetRuntimeException 
	 */
	void stop() throws QuartetRuntimeException;
}
