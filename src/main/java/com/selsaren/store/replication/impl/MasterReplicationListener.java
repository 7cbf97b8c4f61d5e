/*
 * Implements the master-side replication callbacks by writing one log record for each event.
 * Replica failures, loss of sync and connection errors are logged at WARNING. New connections and
 * the start and end of a fast-forward are logged at INFO. It keeps no state of its own.
 */
package com.selsaren.store.replication.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.store.replication.IMasterReplicationListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of {@link IMasterReplicationListener}: uses java.util.logging.Logger to trace
 * the events.
 */
public class MasterReplicationListener implements IMasterReplicationListener {

	private static final Logger LOGGER = MessagesDatastore.getLogger(MasterReplicationListener.class);

	@Override
	public void onReplicaFailed(String cause) {
		LOGGER.log(Level.WARNING,"Replica failed: "+cause);
	}
	@Override
	public void onReplicaOutOfSync() {
		LOGGER.log(Level.WARNING,"Replica is out of sync");
	}
	@Override
	public void onReplicaConnected() {
		LOGGER.log(Level.INFO,"New replica is connected");
	}
	@Override
	public void onFastForwardStarted() {
		LOGGER.log(Level.INFO,"Log fastforward started");
	}
	@Override
	public void onFastForwardEnded() {
		LOGGER.log(Level.INFO,"Log fastforward stopped");
	}
	@Override
	public void onReplicaConnectionFailed(Exception e) {
		// The exception is passed as the record's throwable, so its stack trace is logged;
		// onReplicaFailed only has a string cause, which it appends to the message.
		LOGGER.log(Level.WARNING,"Connection with replica failed",e);
	}
}
