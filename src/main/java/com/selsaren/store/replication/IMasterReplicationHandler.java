package com.selsaren.store.replication;

import com.selsaren.store.log.impl.LogWriteException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;

/**
 * Interface for master replication handler
 */
public interface IMasterReplicationHandler extends IReplicationHandler {

	/**
	 * Set the next length that should be read
	 * @param expectedLength
	 * @throws LogWriteException
	 */
	void expect(int expectedLength) throws LogWriteException;
	
	/**
	 * Write a byte buffer into the multiplexer
	 * @param byteBuffer
	 * @throws IOException
	 */
	int write(ByteBuffer byteBuffer) throws IOException;
	
	/**
	 * @return the replication configuration
	 */
	IReplicationConfiguration.IMasterReplicationConfiguration getReplicationConfiguration();
	
	/**
	 * Hook method for master replication implementations needing to register/unregister
	 * some code before/after waiting for the messages in the input queue to be awaited. 
	 */
	void awaitMessagesAcknowledgment();
	
	/**
	 * Fire a network error to the master store listener
	 * @param ex
	 */
	void fireNetworkError(Exception ex);
	
	/**
	 * Fire a replica failed error to the master listener
	 */
	void fireReplicaFailed(String message);
	
	/**
	 * @return the number of bytes already put on the transaction log
	 */
	long getNbBytesOnTransactionLog();
	
	/**
	 * Callback when a new replica socket is accepted by the replication server
	 * @param serverChannel
	 * @throws IOException
	 */
	void onNewReplicaConnectionRequest(ServerSocketChannel serverChannel) throws IOException;
	
}
