package com.selsaren.plan.impl;

import com.selsaren.plan.ITransactionOperation;
import com.selsaren.plan.ITransactionPlanner;
import com.selsaren.plan.impl.operations.DropEmptyPartitionsOperation;
import com.selsaren.plan.impl.operations.FlushUpdateWhereOperation;
import com.selsaren.plan.impl.operations.IncrementalSubmitUpdateWhereTriggersOperation;
import com.selsaren.plan.impl.operations.InitialSubmitUpdateWhereTriggersOperation;
import com.selsaren.plan.impl.operations.ParallelTransactionOperations;
import com.selsaren.plan.impl.operations.PublishIncrementalOperation;
import com.selsaren.plan.impl.operations.PublishInitialOperation;
import com.selsaren.plan.impl.operations.UpdateIncomingReferencesOperation;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.TransactionType;
import com.selsaren.store.selection.IContinuousCompositeSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Default {@link ITransactionPlanner} of a {@link IMultiVersionDatastoreSchema}.
 * <p>
 * A plan first completes the stores, the referenced (target) stores before the stores referencing them:
 * for each store, its commit-time update where triggers are submitted and flushed in priority order
 * and, for an incremental plan, the changes of the store are propagated to the owner records referencing
 * them. Then the content of the transaction is published to each continuous selection, in the given order,
 * all the selections of one continuous selection in parallel. Last, the empty dropped partitions are
 * removed.
 */
public class TransactionPlanner implements ITransactionPlanner {

	/** The schema whose stores are planned */
	protected final IMultiVersionDatastoreSchema schema;

	/**
	 * Constructor.
	 *
	 * @param schema the schema whose transactions are planned
	 */
	public TransactionPlanner(IMultiVersionDatastoreSchema schema) {
		this.schema = schema;
	}

	@Override
	public List<ITransactionOperation> getInitialPlan(Collection<? extends IContinuousCompositeSelection> selections) {
		final List<ITransactionOperation> plan = new ArrayList<>();
		// Targets first, so each store's triggers run after every store it references has been
		// completed.
		for (IMultiVersionStore store : getStoresTargetsFirst()) {
			for (IUpdateWhereInfo trigger : store.getRegisteredTriggeredCommitTimeUpdateWhereInfos()) {
				// A flush follows each trigger, so the next trigger of the same store runs on
				// flushed writes.
				plan.add(new InitialSubmitUpdateWhereTriggersOperation(store, trigger));
				plan.add(new FlushUpdateWhereOperation(store, TransactionType.INITIAL));
			}
		}
		// One parallel step per continuous selection, taken in the given order. TransactionPlan
		// starts the next step only once every selection of this one is published.
		for (IContinuousCompositeSelection selection : selections) {
			final List<ITransactionOperation> publications = new ArrayList<>(selection.getSelectionCount());
			for (int selectionId = 0; selectionId < selection.getSelectionCount(); selectionId++) {
				publications.add(new PublishInitialOperation(
						this.schema.getStore(selection.getBaseStoreId(selectionId)),
						selection,
						selectionId,
						selection.getRecordFormat(selectionId)));
			}
			plan.add(new ParallelTransactionOperations(PublishInitialOperation.TIMER_PUBLISH, publications));
		}
		// Dropping the empty partitions comes after every publication step.
		addDropEmptyPartitions(plan);
		return plan;
	}

	@Override
	public List<ITransactionOperation> getIncrementalPlan(Collection<? extends IContinuousCompositeSelection> selections) {
		final List<ITransactionOperation> plan = new ArrayList<>();
		for (IMultiVersionStore store : getStoresTargetsFirst()) {
			for (IUpdateWhereInfo trigger : store.getRegisteredTriggeredCommitTimeUpdateWhereInfos()) {
				plan.add(new IncrementalSubmitUpdateWhereTriggersOperation(store, trigger));
				plan.add(new FlushUpdateWhereOperation(store, TransactionType.INCREMENTAL));
			}
			// The owners of the references to this store are completed after it
			plan.add(new UpdateIncomingReferencesOperation(this.schema, store));
		}
		for (IContinuousCompositeSelection selection : selections) {
			// The selection ids of one continuous selection are distinct, so they can be published together
			final List<ITransactionOperation> publications = new ArrayList<>(selection.getSelectionCount());
			for (int selectionId = 0; selectionId < selection.getSelectionCount(); selectionId++) {
				publications.add(new PublishIncrementalOperation(
						this.schema.getStore(selection.getBaseStoreId(selectionId)),
						selection,
						selectionId,
						selection.getRecordFormat(selectionId)));
			}
			plan.add(new ParallelTransactionOperations(PublishIncrementalOperation.TIMER_PERFORM, publications));
		}
		addDropEmptyPartitions(plan);
		return plan;
	}

	/**
	 * Adds to the plan the removal of the empty dropped partitions of every store.
	 *
	 * @param plan the plan to complete
	 */
	protected void addDropEmptyPartitions(List<ITransactionOperation> plan) {
		// Every store of the schema gets a drop. Under applyImpact, the drops of stores the
		// transaction did not lock do nothing.
		final int storeCount = this.schema.getMetadata().getStoreCount();
		final List<ITransactionOperation> drops = new ArrayList<>(storeCount);
		for (int storeId = 0; storeId < storeCount; storeId++) {
			drops.add(new DropEmptyPartitionsOperation(this.schema.getStore(storeId)));
		}
		plan.add(new ParallelTransactionOperations(DropEmptyPartitionsOperation.TIMER_PERFORM, drops));
	}

	/**
	 * Returns the stores of the schema, each store coming after all the stores it references.
	 *
	 * @return the stores of the schema, the referenced stores first
	 */
	protected List<IMultiVersionStore> getStoresTargetsFirst() {
		final int storeCount = this.schema.getMetadata().getStoreCount();
		final List<IMultiVersionStore> result = new ArrayList<>(storeCount);
		// Stores are tracked by name, so a store reached from several referencing stores is listed
		// only once.
		final Set<String> visited = new HashSet<>();
		for (int storeId = 0; storeId < storeCount; storeId++) {
			// Starting from every store id also covers the stores that no other store references.
			visit(this.schema.getStore(storeId).getMetadata().getName(), visited, result);
		}
		return result;
	}

	/**
	 * Depth-first visit adding the stores referenced by the given store before the store itself.
	 *
	 * @param storeName name of the store to visit
	 * @param visited names of the stores already visited
	 * @param result the stores in visit order
	 */
	protected void visit(String storeName, Set<String> visited, List<IMultiVersionStore> result) {
		// A store is marked visited before its targets are walked, so a cycle of references ends
		// the recursion instead of looping.
		if (visited.add(storeName)) {
			for (String target : this.schema.getStoreGraph().getEdgesFrom(storeName).keySet()) {
				visit(target, visited, result);
			}
			// Added after its targets. With A referencing B and B referencing C, the order is C,
			// B, A.
			result.add(this.schema.getStoreGraph().get(storeName));
		}
	}

}
