package com.selsaren.plan;

/**
 * Plan defining how to publish a list of event to all the listeners concerned by it.
 * 
 * 
 */
public interface ITransactionPlan {

	/**
	 * Propagates the given underlying partition update to the backing selection listeners.
	 * 
	 * @param update The transaction to propagate.
	 */
	void propagate(IStorePartitionUpdate update);

}
