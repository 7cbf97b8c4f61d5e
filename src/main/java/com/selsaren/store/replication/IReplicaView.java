package com.selsaren.store.replication;

import com.syvirel.fwk.QuartetRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Master-side view of replica state
 */
public interface IReplicaView {

	/**
	 * @return true if the replica has received all log messages, false otherwise 
	 */
	boolean hasReplicaReceivedAllTransactionLog();
	
	/**
	 * @return true if the replica is in fast-forward mode, false otherwise
	 */
	boolean isOnFastForwardMode();
	
	/**
	 * @return true if replica has been stopped
	 */
	boolean isStopped();
	
	/**
	 * @throws QuartetRuntimeException
	 */
	void stop() throws QuartetRuntimeException;
	
	/**
	 * @param outOfSync set if replica is out of sync
	 */
	void setOutOfSyncFlag(boolean outOfSync); 
	
	/**
	 * @return true if replica is out of sync, false otherwise
	 */
	boolean isOutOfSync();

	/**
	 * Write bytes to the replica.
	 * @param bb the buffer
	 * @return the number of bytes written.
	 * @throws IOException if the replica socket is closed
	 */
	int write(ByteBuffer bb) throws IOException;
	
	/**
	 * @return the replica socket
	 */
	SocketChannel getSocket();
	
	/**
	 * Unmark the replica as newly connected
	 */
	void unmarkNewConnected();
	
	/**
	 * @return true if a replica has just been connected
	 */
	boolean isNewConnected();
	
	/**
	 * Set the message waiter to the acknowledgment receiver
	 * @param messagesWaiter
	 */
	void setMessagesWaiter(IMessagesWaiter messagesWaiter);
	
	/**
	 * @return true if the replica processed the latest logs and transactions
	 */
	boolean hasReplicaProcessedLastTransaction();
	
	/**
	 * @return true if the replica is marked as failed
	 */
	boolean isReplicaFailed();
	
	/**
	 * Callback method executed when a new log/transaction has been transmit
	 */
	void onNewMessageToWait();
	
	/**
	 * Callback method for when a new message has been acknowledged by the replica
	 */
	void onNewAcknowledgment();
	
	/**
	 * Hook method, should reset the number of current awaiting messages
	 */
	void resetMessageCounter();

	/**
	 * @return the number of messages sent to the replica and not acknowledged yet
	 */
	int getNbAwaitingMessages();
	
	/**
	 * Method waiting for the replica for the given timeout 
	 * @param timeout
	 * @return true if all messages were acknowledged by the replica, false otherwise
	 * @throws InterruptedException
	 */
	boolean awaitReplica(long timeout) throws InterruptedException;
	
	/**
	 * Read an integer returned by the replica
	 * @return the value
	 * @throws IOException if no value could be read
	 */
	int readAcknowlegment() throws IOException;
	
	/**
	 * Fire a network error
	 * @param e
	 */
	void onNetworkError(IOException e);
	
	/**
	 * Fire a replica failed
	 * @param message
	 */
	void onReplicaFailed(String message);
	
	/**
	 * Check if the replica is currently dead
	 */
	void checkReplicaDead();
	
	/**
	 * Before adding a new snapshot to the awaiting messages queue, one must
	 * snapshot the current content of the awaiting messages queue to lower the delay
	 * @return true if the replica is currently processing a snapshot, false otherwise
	 */
	boolean snapshotAwaitingMessageQueue();
	
	/**
	 * @return the current number of received bytes by the replica
	 */
	long getNbReceivedBytes();
	
	/**
	 * Method called when fast-forward operation begins.
	 * @return true if the ack. receiver is currently reading destroy messages, else false and fast-forward should be aborted
	 */
	boolean beginFastforward();
	
	/**
	 * Method called when fast-forward operation ends.
	 * @return true if the ack. receiver is in fast-forward mode, else false and fast-forward should be aborted
	 */
	boolean endFastforward();
	
}
