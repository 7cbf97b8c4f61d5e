package com.selsaren.store.replication;

/**
 * Interface for messages queue waiter.
 */
public interface IMessagesWaiter {

	/**
	 * To be called when new acknowledgment is received
	 */
	void onNewAcknowledgment();
	
	/**
	 * Wait for the awaited acknowledgments
	 * 
	 * @param maxDelay timeout in ms
	 * @return false if timeout elapsed, true otherwise
	 * @throws InterruptedException
	 */
	boolean awaitMessages(long maxDelay) throws InterruptedException;
		
	/**
	 * @return the number of messages to wait before stopping
	 */
	int getNbAwaitingMessages();
	
	/**
	 * Force the termination of the wait in the #awaitMessages method
	 */
	void terminateWait();
}
