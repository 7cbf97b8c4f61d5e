/*
 * Represents the search of one query tree node as an ordered list of partition operations: an
 * optional row merge from an incoming reference, the content searches and the other row merges.
 * The constructor separates out the merge whose fromOwnerToTarget is true. compile puts that merge
 * first and gives the query limit only to the last operation. getSummary lists the same parts in
 * that order.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.impl.CompiledStoreSearch;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IPartitionContentOperation;
import com.selsaren.store.query.plan.IPartitionOperation;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.IStoreRowMerge;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of {@link IOperation} searching one node of the query store tree, combining
 * row merges and content searches.
 */
public class StoreSearch implements IOperation {

	protected final IStoreRowMerge rowMergeFromIncomingRef;
	protected final IQueryStoreTree tree;
	protected final ITreeStoreNode node;
	protected final List<IStoreRowMerge> rowMerges;
	protected final List<IPartitionContentOperation> searches;

	public StoreSearch(IQueryStoreTree tree, ITreeStoreNode node, List<IStoreRowMerge> rowMerges, List<IPartitionContentOperation> searches) {
		IStoreRowMerge fromIncomingRef = null;
		for (IStoreRowMerge rm : rowMerges) {
			// At most one merge may go from owner to target; the assert checks this only when
			// assertions are enabled, and otherwise the last such merge is kept.
			if (rm.fromOwnerToTarget()) {
				assert fromIncomingRef == null;
				fromIncomingRef = rm;
			}
		}

		if (fromIncomingRef != null) {
			// Removes the merge from the caller's own list, so that list no longer holds it after
			// construction.
			rowMerges.remove(fromIncomingRef);
			if (fromIncomingRef instanceof RowReferenceMerge){
				final RowReferenceMerge rrm = (RowReferenceMerge) fromIncomingRef;
				// A RowReferenceMerge in this position is wrapped in a BackReferenceRows built
				// from it instead of being used directly.
				this.rowMergeFromIncomingRef = new BackReferenceRows(rrm);
			}else{
				this.rowMergeFromIncomingRef = fromIncomingRef;
			}
		} else {
			this.rowMergeFromIncomingRef = null;
		}

		this.tree = tree;
		this.node = node;
		this.rowMerges = rowMerges;
		this.searches = searches;
	}

	@Override
	public int getCost() {
		// Sums only the searches and the remaining row merges; the merge from an incoming
		// reference adds no cost.
		int cost = 0;
		for (IPartitionContentOperation lookup : searches) {
			cost += lookup.getCost();
		}
		for (IPartitionOperation merge : rowMerges) {
			cost += merge.getCost();
		}
		return cost;
	}

	@Override
	@SuppressWarnings("unchecked")
	public ICompiledOperation compile(int limit) {
		final List<ICompiledPartitionOperation> operations = new ArrayList<>(rowMerges.size() + searches.size() + 1);

		if (rowMergeFromIncomingRef != null) {
			// The merge from an incoming reference always comes first;
			// it only gets the limit when it is the only operation
			int operationLimit = searches.isEmpty() && rowMerges.isEmpty() ? limit : 0;
			operations.add(rowMergeFromIncomingRef.compile(operationLimit));
		}

		final Iterator<IPartitionOperation> iter = QfsCollections.merge(new Iterator[] { searches.iterator(), rowMerges.iterator() });

		while (iter.hasNext()) {
			final IPartitionOperation o = iter.next();
			// Only the last operation the iterator yields gets the limit; for example, three
			// operations with limit 10 compile with limits 0, 0 and 10.
			final int operationLimit = iter.hasNext() ? 0 : limit;

			operations.add(o.compile(operationLimit));
		}

		// The compiled search also carries the path from the tree root to this node.
		final TIntList path = tree.createPathFromRoot(node);
		return new CompiledStoreSearch(path, node, operations);
	}

	@Override
	public String getSummary() {
		final String NL = System.getProperty("line.separator"), INDENT = "    ";
		final StringBuilder r = new StringBuilder();

		final IQueriedStore queriedStore = tree.get(node);
		r.append("Search on store ").append(queriedStore.getStore().getName()).append(", composed of:");
		if (rowMergeFromIncomingRef != null) {
			r.append(NL).append(INDENT).append(rowMergeFromIncomingRef.getSummary(queriedStore));
		}
		for (IPartitionContentOperation lookup : searches) {
			r.append(NL).append(INDENT).append(lookup.getSummary(queriedStore));
		}

		for (IPartitionOperation merge : rowMerges) {
			r.append(NL).append(INDENT).append(merge.getSummary(queriedStore));
		}

		return r.toString();
	}
}
