package com.selsaren.store.query.plan;

import java.util.Collection;
import java.util.List;

/**
 * Interface for a policy to decide which store nodes have to be written into the records of the current node.
 */
public interface IRowMergingPolicy {
	/**
	 * Determines the matching nodes for rows of the current node.
	 * 
	 * @param queryStoreTree The query store tree.
	 * @param current The current node.
	 * @param owners The list of owners.
	 * @param references The list of references.
	 * @return The list of nodes which must be matched and written in the current rows.
	 */
	public List<ITreeStoreNode> getNodesToMergeWith(IQueryStoreTree queryStoreTree, ITreeStoreNode current, Collection<ITreeStoreNode> owners,
			Collection<ITreeStoreNode> references);
}
