/*
 * Collects the compiled tasks of a query, in the order they are added, into a list that build
 * returns for execution in the calling thread. Each task is handed the shared matching-rows
 * holder, and content tasks also get the query parameters. Task creation goes through protected
 * factory methods and getCompleter, so a subclass can attach a CancellableCountedCompleter. Here
 * the completer is null, so content and reference tasks get none.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Query execute plan builder which executes in the calling thread.
 */
public class SingleThreadExecutionPlanBuilder implements IExecutionPlanBuilder {

	/**
	 * The holder that is passed to every task this builder creates.
	 */
	protected final IMatchingRowsHolder holder;
	protected final Object[] parameters;
	protected final ICursorFactory cursorFactory;
	protected final List<ACompiledTask> tasks;

	public SingleThreadExecutionPlanBuilder(IMatchingRowsHolder holder, Object[] parameters, ICursorFactory cursorFactory) {
		this.holder = holder;
		this.parameters = parameters;
		this.cursorFactory = cursorFactory;
		this.tasks = new ArrayList<>();
	}

	protected CancellableCountedCompleter<Void> getCompleter() {
		// No completer when running in the calling thread
		return null;
	}

	/**
	 * Adds one pending count for each created task when a completer exists, so the count matches
	 * the number of tasks built with it; with the null completer here it does nothing and returns
	 * null.
	 */
	protected CancellableCountedCompleter<Void> getCompleterAndIncrementPendingCount() {
		final CancellableCountedCompleter<Void> c = this.getCompleter();
		if (c != null) {
			c.addToPendingCount(1);
		}
		return c;
	}

	@Override
	public void addContentTask(ITreeStoreNode node, IStorePartitionView targetPartition, Collection<ICompiledPartitionContentOperation> contentOps) {
		this.tasks.add(this.createContentTask(node, targetPartition, contentOps));
	}

	protected ACompiledTask createContentTask(ITreeStoreNode node, IStorePartitionView targetPartition, Collection<ICompiledPartitionContentOperation> contentOps) {
		// Each factory call raises the pending count as a side effect, so it must be called once
		// for each task that is actually added.
		return new ACompiledTask.CompiledPartitionSearchTask(targetPartition, node, this.holder, contentOps, this.parameters, this.getCompleterAndIncrementPendingCount());
	}

	@Override
	public void addOwnReferenceTask(ITreeStoreNode node, IStorePartitionView targetPartition, ICompiledOwnReferenceOperation operation) {
		this.tasks.add(this.createOwnReferenceTask(node, targetPartition, operation));
	}

	protected ACompiledTask createOwnReferenceTask(ITreeStoreNode node, IStorePartitionView targetPartition, ICompiledOwnReferenceOperation operation) {
		return new ACompiledTask.CompiledOwnReferenceTask(targetPartition, node, this.holder, operation, this.getCompleterAndIncrementPendingCount());
	}

	@Override
	public void addIncomingReferenceTask(ITreeStoreNode node, Collection<IConcreteReference> refs, ICompiledIncomingReferenceOperation operation) {
		this.tasks.add(this.createIncomingReferenceTask(node, refs, operation));
	}

	protected ACompiledTask createIncomingReferenceTask(ITreeStoreNode node, Collection<IConcreteReference> refs, ICompiledIncomingReferenceOperation operation) {
		return new ACompiledTask.CompiledIncomingReferenceTask(refs, node, this.holder, operation, this.getCompleterAndIncrementPendingCount());
	}

	@Override
	public void addResultAcceptorTask(IStorePartitionView basePartitions, IPartitionedResultAcceptor acceptor) {
		// The result acceptor task is built directly, without the completer helper, and receives
		// null as its second argument.
		this.tasks.add(new CompiledQuery.OnResultPartitionTask(this.cursorFactory, null, basePartitions, this.holder, acceptor));
	}

	@Override
	public List<ACompiledTask> build() {
		// Returns the builder's own list, not a copy, so later add calls still change what the
		// caller received.
		return this.tasks;
	}

}
