package com.selsaren.store.query.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.store.query.impl.CompiledQuery;
import com.selsaren.store.query.impl.QueryPartitionTaskCompleter;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link IExecutionPlanBuilder} implementation that creates {@link ACompiledTask tasks} that can be used to build the
 * {@link CompiledQuery}.
 *
 * 
 */
public class ExecutionPlanBuilder extends SingleThreadExecutionPlanBuilder {

	/**
	 * Completer of the query task.
	 */
	protected final QueryPartitionTaskCompleter completer;

	/**
	 * {@link Pair} of tree node and partition id to {@link ACompiledTask}. It holds the last task for a given node and
	 * partition. This enables the creation of relation whether some operations need to wait for others to be executed.
	 */
	protected final Map<IPair<ITreeStoreNode, Integer>, ACompiledTask> lastOperation = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param holder
	 * @param parameters
	 * @param cursorFactory
	 * @param completer
	 */
	public ExecutionPlanBuilder(
			IMatchingRowsHolder holder,
			Object[] parameters,
			ICursorFactory cursorFactory,
			QueryPartitionTaskCompleter completer) {
		super(holder, parameters, cursorFactory);
		this.completer = completer;
	}

	@Override
	protected CancellableCountedCompleter<Void> getCompleter() {
		return completer;
	}

	@Override
	public void addContentTask(
			ITreeStoreNode node, IStorePartitionView targetPartition, Collection<ICompiledPartitionContentOperation> contentOps) {
		ACompiledTask task = createContentTask(node, targetPartition, contentOps);
		int targetPartitionId = targetPartition.getPartitionId();
		// The content task waits for the last task on the same node and partition, then becomes
		// the last task for that key.
		setAsParent(task, lastOperation.get(new Pair<>(node, targetPartitionId)));
		addTask(node, targetPartitionId, task);
	}

	@Override
	public void addOwnReferenceTask(ITreeStoreNode node, IStorePartitionView targetPartition, ICompiledOwnReferenceOperation operation) {
		ACompiledTask task = createOwnReferenceTask(node, targetPartition, operation);
		int targetPartitionId = targetPartition.getPartitionId();
		// The partition on the other side of the reference owned by targetPartition.
		int fromPartitionId = targetPartition.getConcreteReference(operation.getReferenceId()).getTargetPartition().getPartitionId();
		ITreeStoreNode fromNode = operation.getFromNode();
		// Waits both for the last task on the referenced node and partition and for the last task
		// on its own node and partition.
		setAsParent(task, lastOperation.get(new Pair<>(fromNode, fromPartitionId)));
		setAsParent(task, lastOperation.get(new Pair<>(node, targetPartitionId)));
		// Recorded as last for the referenced key too, so later tasks touching either side wait
		// for this one.
		lastOperation.put(new Pair<>(fromNode, fromPartitionId), task);

		addTask(node, targetPartitionId, task);
	}

	@Override
	public void addIncomingReferenceTask(ITreeStoreNode node, Collection<IConcreteReference> refs, ICompiledIncomingReferenceOperation operation) {
		ACompiledTask task = createIncomingReferenceTask(node, refs, operation);
		// The different references point to the same partition
		IStorePartitionView target = refs.iterator().next().getTargetPartition();
		for (IConcreteReference ref : refs) {
			int fromPartitionId = ref.getOwnerPartition().getPartitionId();
			ITreeStoreNode fromNode = operation.getFromNode();
			// Every owner partition of the from node gets a dependency on this task, and this task
			// becomes its last operation.
			setAsParent(task, lastOperation.get(new Pair<>(fromNode, fromPartitionId)));
			lastOperation.put(new Pair<>(fromNode, fromPartitionId), task);
		}
		int targetPartitionId = target.getPartitionId();
		setAsParent(task, lastOperation.get(new Pair<>(node, targetPartitionId)));
		addTask(node, targetPartitionId, task);
	}

	@Override
	public void addResultAcceptorTask(IStorePartitionView basePartitions, IPartitionedResultAcceptor acceptor) {
		// Null when no task touched the root for this partition; the acceptor then has no
		// dependency.
		ACompiledTask lastTask = lastOperation.get(new Pair<>(holder.getRoot(), basePartitions.getPartitionId()));

		CompiledQuery.OnResultPartitionTask acceptorTask = new CompiledQuery.OnResultPartitionTask(
				cursorFactory,
				getCompleterAndIncrementPendingCount(),
				basePartitions,
				holder,
				acceptor);
		setAsParent(acceptorTask, lastTask);
		// Added without going through addTask, so it never becomes a last operation and no later
		// task waits for it.
		tasks.add(acceptorTask);
	}

	/**
	 * Adds the given {@link ACompiledTask task} in internal collections.
	 *
	 * @param node
	 * @param partitionId
	 * @param task
	 */
	protected void addTask(ITreeStoreNode node, int partitionId, ACompiledTask task) {
		lastOperation.put(new Pair<>(node, partitionId), task);
		tasks.add(task);
	}

	/**
	 * Sets the given {@link CancellableCountedCompleter task} as parent of the given {@link MultiCancellableCountedCompleter
	 * children}.
	 *
	 * @param task
	 * @param children
	 */
	protected static void setAsParent(CancellableCountedCompleter<?> task, MultiCancellableCountedCompleter<?>... children) {
		// A null child is skipped, so the first task on a key starts with no dependency.
		for (MultiCancellableCountedCompleter<?> child : children) {
			if (child != null) {
				child.addParent(task);
				// The task gains one pending count per child it is registered on. It cannot
				// complete before each of those completions arrives.
				task.addToPendingCount(1);
			}
		}
	}

}
