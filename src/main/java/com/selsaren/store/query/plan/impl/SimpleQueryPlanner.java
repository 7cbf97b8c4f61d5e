/*
 * Turns a query store tree into a query plan that holds one search operation for each tree node. A
 * PlannerVisitor collects the operations while the shared organizer walks the tree, and the plan
 * keeps them in visit order.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.store.query.IQuery;
import com.selsaren.store.query.plan.IOperation;
import com.selsaren.store.query.plan.IQueriedStore;
import com.selsaren.store.query.plan.IQueryPlan;
import com.selsaren.store.query.plan.IQueryPlanner;
import com.selsaren.store.query.plan.IQueryStoreTree;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link SimpleQueryPlanner} builds one store search operation for each node of the query tree.
 */
public class SimpleQueryPlanner implements IQueryPlanner {

	/** Singleton instance */
	public static SimpleQueryPlanner INSTANCE = new SimpleQueryPlanner();
	protected SimpleQueryPlanner() { /* Nothing */}

	/**
	 * One organizer is shared by every getPlan call on this planner.
	 */
	protected final DirectedGraphVisitOrganizer<ITreeStoreNode, IQueriedStore, IReferenceMetadata> organizer = new DirectedGraphVisitOrganizer<>();

	@Override
	public IQueryPlan getPlan(IQuery query, IQueryStoreTree queryTree) {

		try {
			if (null == queryTree) {
				// A missing tree yields a plan with no operations rather than an error.
				return new QueryPlan(Collections.<IOperation> emptyList());
			}

			final PlannerVisitor visitor = new PlannerVisitor(queryTree);
			organizer.accept(queryTree, visitor, IDirectedGraphVisitor.VisitDirection.INDIRECT);
			return new QueryPlan(visitor.getOperations());
		} catch (VisitException ex) {
			// The checked VisitException is rethrown wrapped, so getPlan declares no checked
			// exception.
			throw new QuartetRuntimeException(ex);
		}
	}

	protected static class PlannerVisitor implements IDirectedGraphVisitor<ITreeStoreNode, IQueriedStore, IReferenceMetadata> {

		protected final IQueryStoreTree queryTree;
		protected final List<IOperation> operations;

		public PlannerVisitor(IQueryStoreTree queryTree) {
			this.queryTree = queryTree;
			this.operations = new ArrayList<>();
		}

		@Override
		public boolean supportsParallelExecution() {
			// The operation list is a plain ArrayList filled in visit order, so visits must not
			// run concurrently.
			return false;
		}

		@Override
		public void visit(ITreeStoreNode node, IQueriedStore queriedStore) throws VisitException {
			// The store's search builder builds the operation from the node's children in the
			// query tree.
			final IOperation storeOperation = queriedStore.getStoreSearchBuilder()
					.build(queryTree.getChildren(node).toArray(new ITreeStoreNode[0]));
			operations.add(storeOperation);
		}

		public List<IOperation> getOperations() {
			return operations;
		}

	}
}
