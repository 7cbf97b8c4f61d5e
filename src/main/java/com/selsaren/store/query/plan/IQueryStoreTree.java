package com.selsaren.store.query.plan;

import com.selsaren.graph.ITree;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

import java.util.Map;
import java.util.Set;

/**
 * A tree whose nodes represents Stores query metadata and environment, and links outgoing references.
 */
public interface IQueryStoreTree extends ITree<ITreeStoreNode, IQueriedStore, IReferenceMetadata> {
	/**
	 * Creates a path from the root node of the tree to the given node.
	 * 
	 * @param node
	 *            The node to create the path to.
	 * @return the path
	 */
	public TIntList createPathFromRoot(ITreeStoreNode node);

	/**
	 * Gets the added outer reference paths for each overridden store.
	 *
	 * @return The outer reference paths.
	 */
	public Map<String, Set<String>> getOuterReferences();

	/**
	 * Adds the outer reference paths for each overridden store.
	 *
	 * @param outerReferences The outer reference paths.
	 */
	public void addOuterReferences(Map<String, Set<String>> outerReferences);
}
