/*
 * Implements the replica-side replication callbacks by logging each event: master connection, loss
 * of that connection, transaction log failure, master failure, and the outcome of taking over as
 * master. Failures are logged at WARNING with the exception attached, and successes at INFO.
 */
package com.selsaren.store.replication.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.replication.IReplicaReplicationListener;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of {@link IReplicaReplicationListener}: uses java.util.logging.Logger to trace
 * the events.
 */
public class ReplicaReplicationListener implements IReplicaReplicationListener {

	/**
	 * Static, so one logger is shared by every instance.
	 */
	private static final Logger LOGGER = MessagesDatastore.getLogger(ReplicaReplicationListener.class);

	@Override
	public void onMasterConnected() {
		LOGGER.log(Level.INFO,"Connection to master is successful");
	}

	@Override
	public void onMasterConnectionFailed(Exception e) {
		LOGGER.log(Level.WARNING,"Connection to master is down", e);
	}

	@Override
	public void onLogFailure(Exception e){
		// The message says the replica keeps working even though its transaction log is no longer
		// in sync.
		LOGGER.log(Level.WARNING,"Transaction Log failed on the replica. The replica may continue to work but its transaction log is out of sync", e);
	}
	
	@Override
	public void onMasterFailed(IOException e) {
		LOGGER.log(Level.WARNING,"Master has failed, will replace it.", e);
	}
	
	@Override
	public void onBecomeMasterFailure(Exception e) {
		LOGGER.log(Level.WARNING,"Cannot transform the replica to master", e);
	}

	@Override
	public void onBecomeMasterSuccess() {
		LOGGER.log(Level.INFO,"Master replacement succeeded. Can receive connection from another replica.");
	}
}
