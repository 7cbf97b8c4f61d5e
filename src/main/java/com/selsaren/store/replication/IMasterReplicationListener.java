package com.selsaren.store.replication;

/**
 * Interface for master replication events listener.
 */
public interface IMasterReplicationListener {

	/**
	 * Fired when there was an network error
	 */
	void onReplicaConnectionFailed(Exception exception);
	
	/**
	 * Fired when a replica failed
	 */
	void onReplicaFailed(String message);
	
	/**
	 * Fired when a replica fell to long behind while performing a transaction
	 */
	void onReplicaOutOfSync();
	
	
	/**
	 * Fired when a replica is connected to the master end-point.
	 */
	void onReplicaConnected();
	
	/**
	 * Fired when a new replica fast-forward is started  
	 */
	void onFastForwardStarted();
	
	/**
	 * Fired when a new replica fast-forward is finished  
	 */
	void onFastForwardEnded();
}
