package com.selsaren.store.replication;

/**
 * Interface for acknowledgment listeners
 */
public interface IAcknowledgmentListener extends ISelectableChannelListener {

	/**
	 * Set messages waiter
	 * @param messagesWaiter
	 */
	void setMessagesWaiter(IMessagesWaiter messagesWaiter);
	
	/**
	 * Notify new snapshot
	 */
	void beginSnapshot();
	
	/**
	 * Notify end of snapshot
	 */
	void endSnapshot();
}
