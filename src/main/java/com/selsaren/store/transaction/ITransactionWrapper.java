package com.selsaren.store.transaction;

import com.syvirel.fwk.IAgent;

import java.util.List;

/**
 * Interface for transactions wrapping objects. This object is intended to create and commit transactions
 * automatically (contrary to the {@link ITransactionManager} objects.)
 *
 */
public interface ITransactionWrapper extends IAgent, ITransactionalWriter {

	/**
	 * Pushes a new batch of record additions and removals to the underlying transaction manager.
	 *
	 * @param storeId the store we wish to send transactions to
	 * @param toAdd the tuples to add to the store
	 * @param toRemove the tuples to remove from the store
	 *
	 * @throws IllegalArgumentException if the batch could not be accepted
	 */
	public void send(String storeId, List<Object[]> toAdd, List<Object[]> toRemove) throws IllegalArgumentException;

	/**
	 * Pushes a new batch of record additions and removals to the underlying transaction manager directly.
	 *
	 * @param storeId the store we wish to send transactions to
	 * @param toAdd the tuples to add to the store
	 * @param toRemove the tuples to remove from the store
	 *
	 * @throws IllegalArgumentException if the batch could not be accepted
	 */
	public void doSynchronousTransaction(String storeId, List<Object[]> toAdd, List<Object[]> toRemove) throws IllegalArgumentException;

	/**
	 * Set an upper bound to the size of the queue of batches.
	 *
	 * @param batchQueueLimit the desired limit of the queue size
	 */
	public void setQueueSizeLimit(int batchQueueLimit);

	/**
	 * Activate/deactivate the synchronous transaction processing mode.
	 *
	 * @param synchronousModeEnabled the boolean flag on whether or not to enable the synchronous mode
	 */
	public void setSynchronousModeEnabled(boolean synchronousModeEnabled);

	/**
	 * Set the frequency at which transactions are performed in the datastore
	 *
	 * @param batchFrequency the desired frequency
	 */
	public void setBatchFrequency(long batchFrequency);

}
