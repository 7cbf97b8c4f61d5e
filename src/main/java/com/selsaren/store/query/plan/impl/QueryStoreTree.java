/*
 * A tree of queried stores whose edges are reference metadata, which also keeps outer references
 * as a set of strings per string key. The constructor and addOuterReferences copy the incoming
 * sets. createPathFromRoot describes a node by the list of reference indices followed from the
 * root. Each index is the position of the edge's reference in the parent store's reference list.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.graph.impl.Tree;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.list.TIntList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryStoreTree extends Tree<ITreeStoreNode, IQueriedStore, IReferenceMetadata> implements IQueryStoreTree {

	/** Outer references, by key */
	protected Map<String, Set<String>> outerReferences = new HashMap<>();

	public QueryStoreTree(ITreeStoreNode rootKey, IQueriedStore rootValue, Map<String, Set<String>> outerReferences) {
		super(rootKey, rootValue);

		// Each set is copied, so later changes to the caller's map do not reach this tree. A null
		// map leaves it empty.
		if (outerReferences != null) {
			for (Map.Entry<String, Set<String>> entry : outerReferences.entrySet()) {
				this.outerReferences.put(entry.getKey(), new HashSet<String>(entry.getValue()));
			}
		}
	}

	@Override
	public void addOuterReferences(Map<String, Set<String>> outerReferences) {
		// Merges by key: an unknown key gets a copy of the given set, and a known key gets the
		// union.
		for (Map.Entry<String, Set<String>> entry : outerReferences.entrySet()) {
			Set<String> storeOuterReferences =  this.outerReferences.get(entry.getKey());
			if (storeOuterReferences == null) {
				this.outerReferences.put(entry.getKey(), new HashSet<String>(entry.getValue()));
			} else {
				storeOuterReferences.addAll(entry.getValue());
			}
		}
	}

	@Override
	public Map<String, Set<String>> getOuterReferences() {
		return outerReferences;
	}

	@Override
	public TIntList createPathFromRoot(ITreeStoreNode current) {
		// Only the root has no parent; that ends the recursion with an empty path.
		ITreeStoreNode parent = getParent(current);
		if (parent == null) {
			return new QIntArrayList();
		}
		IReferenceMetadata ref = getEdge(parent, current);
		IStoreMetadata parentStore = get(parent).getStore();
		int iR = 0;
		for (IReferenceMetadata owned : parentStore.getReferencesMetadata()) {
			// Compared by identity, so the edge must be the same object the parent store lists.
			if (owned == ref) {
				// Builds the parent's path first, then appends this step. Example: root reference
				// 0 leads to the parent and the parent's reference 2 leads here, so the path is
				// [0, 2].
				TIntList pathToParent = createPathFromRoot(parent);
				pathToParent.add(iR);
				return pathToParent;
			}
			iR++;
		}
		// With assertions disabled, an unmatched edge yields null instead of failing.
		assert false : "We could not find the reference in the parent store";
		return null;
	}

}
