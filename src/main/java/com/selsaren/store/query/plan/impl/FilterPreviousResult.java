package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.impl.CompiledFilterPreviousResult;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;

import gnu.trove.list.TIntList;

/**
 *
 * Concrete operation that filters the result of a node with the result of an adjacent node, removing the unmatching
 * results.
 *
 */
public class FilterPreviousResult implements IOperation {

	/**
	 * Node whose rows are used for filtering.
	 */
	final ITreeStoreNode filtering;
	/**
	 * Node whose rows are filtered.
	 */
	final ITreeStoreNode filtered;
	/**
	 * Underlying tree.
	 */
	final IQueryStoreTree tree;

	/**
	 * Constructor.
	 *
	 * @param filtering
	 * @param filtered
	 * @param tree
	 */
	public FilterPreviousResult(ITreeStoreNode filtering, ITreeStoreNode filtered, IQueryStoreTree tree) {
		this.filtering = filtering;
		this.filtered = filtered;
		this.tree = tree;
	}

	@Override
	public int getCost() {
		// A fixed cost of 100, independent of the nodes or the tree.
		return 100;
	}

	@Override
	public CompiledFilterPreviousResult compile(int limit) {
		// The two nodes are adjacent. If filtered is not filtering's parent, it is treated as its
		// child. The path and the edge then always lead to the child node of the pair.
		boolean owning = tree.getParent(filtering) != filtered;
		final TIntList path = tree.createPathFromRoot(owning ? filtered : filtering);
		IReferenceMetadata ref = owning ? tree.getEdge(filtering, filtered) : tree.getEdge(filtered, filtering);
		// Whether the edge between the two nodes is among the tree's outer references.
		boolean isOuterReference = StoreSearchBuilder.isOuterReference(tree.getOuterReferences(), ref);

		return new CompiledFilterPreviousResult(filtering, filtered, owning, isOuterReference, path, limit);
	}

	@Override
	public String getSummary() {
		return "Filter rows in " + tree.get(filtered).getStore().getName() + " with rows of " + tree.get(filtering).getStore().getName() + ".";
	}

}
