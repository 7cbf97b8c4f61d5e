package com.selsaren.plan;

import gnu.trove.list.TIntList;

/**
 * Records changes happening during a transaction on one (multi version) store for a given selection.
 * 
 * 
 */
public interface ITransactionContent {

	/**
	 * Returns the list of partition id that this transaction content can potentially target. This means that it is possible to call
	 * {@link #getPartitionContent(int)} with each of the ids returned by this method WITHOUT getting <code>null</code> in return.
	 * 
	 * @return list of partition id that this transaction content can potentially target.
	 */
	TIntList getAvailablePartitionIds();

	/**
	 * Returns the {@link IPartitionTransactionContent} that is related to the partition with the passed id.
	 * 
	 * @param partitionId the id of the partition
	 * @return {@link IPartitionTransactionContent} related to the partition
	 */
	IPartitionTransactionContent getPartitionContent(int partitionId);

	/**
	 * Returns the id of selection this transaction content is linked to.
	 * 
	 * @return the id of selection this transaction content is linked to
	 */
	int getSelectionId();

}
