package com.selsaren.store.query.plan;

import gnu.trove.list.array.TIntArrayList;

/**
 * Query context for a partition.
 *
 */
public interface IMatchingRowsHolder {

	/**
	 * Sets matching rows.
	 *
	 * @param storeNode The store tree node.
	 * @param partitionId The partition ID.
	 * @param rows The matching rows.
	 */
	public void setMatchingRows(ITreeStoreNode storeNode, int partitionId, TIntArrayList rows);

	/**
	 * Returns matching rows.
	 *
	 * @param storeNode The store tree node.
	 * @param partitionId The partition ID.
	 *
	 * @return The matching rows.
	 */
	public TIntArrayList getMatchingRows(ITreeStoreNode storeNode, int partitionId);

	/**
	 * Checks if all rows match.
	 * 
	 * @param storeNode The store tree node.
	 * @param partitionId The partition ID.
	 * @return <code>true</code> if all rows match, <code>false</code> otherwise.
	 */
	public boolean allRowsMatch(ITreeStoreNode storeNode, int partitionId);

	/**
	 * @param partitionId The partition ID.
	 * @return The matching rows of the root node.
	 */
	public TIntArrayList getRootRows(int partitionId);

	/**
	 * Sets the matching rows of the root node.
	 * 
	 * @param partitionId The partition ID.
	 * @param rows The matching rows.
	 */
	public void setMatchingRowsForRoot(int partitionId, TIntArrayList rows);

	/**
	 * @return The tree store root node.
	 */
	public ITreeStoreNode getRoot();
}
