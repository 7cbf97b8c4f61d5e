package com.selsaren.store.replication;

import com.selsaren.store.log.ILogMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Interface for replica replication handler.
 */
public interface IReplicaReplicationHandler extends IReplicationHandler {

	/**
	 * Submit a log message to this replica
	 * @param message the log message to transmit.
	 */
	void submit(ILogMessage message, Throwable ex) throws IOException;
	
	/**
	 * Read a byte buffer from the multiplexer
	 * @param byteBuffer
	 * @throws IOException
	 */
	int read(ByteBuffer byteBuffer) throws IOException;
	
	/**
	 * @return the replica's socket
	 */
	SocketChannel getSocket();
	
	/**
	 * @return the replication configuration
	 */
	IReplicationConfiguration.IReplicaReplicationConfiguration getReplicationConfiguration();
	
	/**
	 * Method to be called if the log message could not be sent to the replica
	 */
	void markReplicaFailed();
	
	/**
	 * @return true if the replica replication handler is marked as failed, false otherwise.
	 */
	boolean hasReplicaFailed();
	
	/**
	 * @return true if the replica replication handler can try to become the next master, false otherwise.
	 */
	boolean canBecomeMaster();
	
	/**
	 * Method to write a log message on the transaction log
	 * @param logMessage
	 */
	void writeLogMessage(ILogMessage logMessage);
	
	/**
	 * Fired when the replica successfully became the master
	 */
	void fireBecomeMasterSuccess();
	
	/**
	 * Fired when the replica failed to become the master
	 * @param e
	 */
	void fireBecomeMasterFailure(Exception e);
}
