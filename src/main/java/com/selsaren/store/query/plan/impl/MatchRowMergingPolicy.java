package com.selsaren.store.query.plan.impl;

import com.selsaren.graph.ITree;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IRowMergingPolicy;
import com.selsaren.store.query.plan.ITreeStoreNode;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * A {@link IRowMergingPolicy} when all operation filters the content of the nodes.
 *
 */
public class MatchRowMergingPolicy implements IRowMergingPolicy {

	/** {@inheritDoc} */
	@Override
	public List<ITreeStoreNode> getNodesToMergeWith(IQueryStoreTree tree, ITreeStoreNode lastUpdated, Collection<ITreeStoreNode> updated,
			Collection<ITreeStoreNode> processed) {
		return updateFlow(tree, lastUpdated, updated, processed);
	}

	/**
	 * Computes the nodes of <code>tree</code> that must be merged with the node <code>newUpdated</code>: its parent if
	 * already processed and not updated, and its processed, not updated children that have unprocessed descendants.
	 * 
	 * @param tree
	 * @param newUpdated
	 * @param updated
	 * @param processed
	 * @return The list of nodes that need to be merged too, the parent first.
	 */
	protected static final <K> List<K> updateFlow(
			final ITree<K, ?, ?> tree,
			final K newUpdated,
			final Collection<K> updated,
			final Collection<K> processed) {

		// The parent is added first, so callers get it before any child.
		List<K> toUpdate = new LinkedList<K>();
		K parent = tree.getParent(newUpdated);
		// The parent is merged only if it was already processed and is not already updated.
		if (parent != null && processed.contains(parent) && !updated.contains(parent)) {
			toUpdate.add(parent);
		}

		for (K child : tree.getChildren(newUpdated)) {
			// A child qualifies if it is processed, not yet updated, and still has unprocessed
			// descendants. The child itself is processed here, so only its descendants decide.
			if (!updated.contains(child) && processed.contains(child) && hasUnprocessedChildren(tree, child, processed)) {
				toUpdate.add(child);
			}
		}

		return toUpdate;
	}

	protected static final <K> boolean hasUnprocessedChildren(final ITree<K, ?, ?> tree, final K node, final Collection<K> processed) {
		// An unprocessed node counts by itself. The recursion depth equals the subtree depth.
		if (!processed.contains(node)) {
			return true;
		}
		for (K child : tree.getChildren(node)) {
			if (hasUnprocessedChildren(tree, child, processed)) {
				return true;
			}
		}

		return false;
	}

}
