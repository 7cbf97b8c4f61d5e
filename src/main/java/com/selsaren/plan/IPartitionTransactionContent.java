package com.selsaren.plan;

import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.selection.ICompositeSelectionListener;

import java.util.Collection;

/**
 * Records changes for one (multi version store) partition.
 * 
 * 
 */
public interface IPartitionTransactionContent extends ITransactionContent {

	/**
	 * Returns the id of the partition this content refers to.
	 * 
	 * @return id of the partition this content refers to
	 */
	int getPartitionId();

	/**
	 * Returns the mixed workload pool of this transaction content.
	 * 
	 * @return the mixed workload pool of this transaction content
	 */
	IMixedWorkloadPool getPartitionPool();

	/**
	 * Returns a different view over the transaction content.
	 * 
	 * @return a different view over the transaction content
	 */
	IPartitionTransactionContentReader createReader();

	/**
	 * Send the content of this {@link ITransactionContent} to the given {@link ICompositeSelectionListener}s.
	 * 
	 * @param listeners the {@link ICompositeSelectionListener}s to notify
	 */
	void publishToListeners(Collection<ICompositeSelectionListener> listeners);
}
