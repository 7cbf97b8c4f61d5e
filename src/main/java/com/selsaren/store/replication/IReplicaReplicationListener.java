package com.selsaren.store.replication;

import java.io.IOException;

/**
 * Interface for replica replication events listener.
 */
public interface IReplicaReplicationListener {

	/**
	 * Fired when the replication started successfully
	 */
	void onMasterConnected();
	
	/**
	 * Fired when a connection to the master endpoint cannot be established
	 * @param e
	 */
	void onMasterConnectionFailed(Exception e);
	
	/**
	 * Fired when writing a message to the replica transaction log failed
	 * @param e
	 */
	void onLogFailure(Exception e);
	
	/**
	 * Fired when the master failed to send a message to the replica.
	 * @param e
	 */
	void onMasterFailed(IOException e);
	
	/**
	 * Fired when the replica failed to become the next master.
	 * @param e
	 */
	void onBecomeMasterFailure(Exception e);
	
	/**
	 * Fired when the replica successfully became the master
	 */
	void onBecomeMasterSuccess();
}
