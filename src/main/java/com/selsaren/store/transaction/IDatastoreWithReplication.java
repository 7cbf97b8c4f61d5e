package com.selsaren.store.transaction;

import com.selsaren.store.IDatastore;
import com.selsaren.store.IReadableDatastore;
import com.selsaren.store.replication.IReplicaReplicationHandler;
import com.selsaren.store.replication.impl.ReplicationException;

/**
 * Makes it possible to perform replication after instantiating the datastore.
 */
public interface IDatastoreWithReplication extends IReadableDatastore {

	/**
	 * Starts the replication of the primary store into
	 * the local store.
	 *
	 * @throws ReplicationException If the replication fails.
	 */
	public IDatastore replicate() throws ReplicationException;

	/**
	 * Get the replication handler for accessing the status of the
	 * replica and the replication metrics.
	 *
	 * @return the replica replication handler.
	 */
	public IReplicaReplicationHandler getReplicationHandler();

}
