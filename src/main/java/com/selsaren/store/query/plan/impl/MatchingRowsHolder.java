/*
 * Stores the matching rows of each query tree node, per partition, in a concurrent map keyed by
 * node and partition id. A missing entry means every row matches, while an empty list means none
 * does.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.array.TIntArrayList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * {@link IMatchingRowsHolder} implementation.
 *
 */
public class MatchingRowsHolder implements IMatchingRowsHolder {

	/**
	 * Holds the result of each node, for each store partition.
	 */
	final Map<IPair<ITreeStoreNode, Integer>, TIntArrayList> rowsByNodeAndPartition = new ConcurrentHashMap<>();

	/**
	 * The root of the query store tree.
	 */
	final ITreeStoreNode root;

	/**
	 * Constructor.
	 * 
	 * @param root Root of the query's store tree
	 */
	public MatchingRowsHolder(ITreeStoreNode root) {
		// Rejected here because getRootRows and setMatchingRowsForRoot use the root as a key.
		if (root == null) {
			throw new IllegalArgumentException("The root should not be null.");
		}
		this.root = root;
	}

	@Override
	public TIntArrayList getRootRows(int partitionId) {
		// Returns null when no rows were set for the root in this partition, which allRowsMatch
		// reads as every row matching.
		return rowsByNodeAndPartition.get(new Pair<>(root, partitionId));
	}

	@Override
	public void setMatchingRows(ITreeStoreNode node, int partitionId, TIntArrayList rows) {
		// A later call for the same node and partition replaces the earlier list, and a null list
		// is rejected by the concurrent map.
		rowsByNodeAndPartition.put(new Pair<>(node, partitionId), rows);
	}

	@Override
	public TIntArrayList getMatchingRows(ITreeStoreNode node, int partitionId) {
		return rowsByNodeAndPartition.get(new Pair<>(node, partitionId));
	}

	@Override
	public boolean allRowsMatch(ITreeStoreNode node, int partitionId) {
		// True only while no list was ever set for this key.
		return !rowsByNodeAndPartition.containsKey(new Pair<>(node, partitionId));
	}

	@Override
	public void setMatchingRowsForRoot(int partitionId, TIntArrayList rows) {
		setMatchingRows(root, partitionId, rows);
	}

	@Override
	public ITreeStoreNode getRoot() {
		return root;
	}

}
