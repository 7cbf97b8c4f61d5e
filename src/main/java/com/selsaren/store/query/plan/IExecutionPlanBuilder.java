package com.selsaren.store.query.plan;

import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.IPartitionedResultAcceptor;
import com.selsaren.store.query.impl.ACompiledTask;
import com.selsaren.store.ref.IConcreteReference;

import java.util.Collection;
import java.util.List;

/**
 * A builder for the execution plan.
 */
public interface IExecutionPlanBuilder {

	/**
	 * Adds a content task
	 * 
	 * @param storeNode The store node.
	 * @param partition The store partition.
	 * @param operations The list of operations.
	 */
	public void addContentTask(ITreeStoreNode storeNode, IStorePartitionView partition,
			Collection<ICompiledPartitionContentOperation> operations);

	/**
	 * Adds an own reference task
	 * 
	 * @param storeNode The store node.
	 * @param partition The store partition.
	 * @param operation The own reference operation.
	 */
	public void addOwnReferenceTask(ITreeStoreNode storeNode, IStorePartitionView partition,
			ICompiledOwnReferenceOperation operation);

	/**
	 * Adds an incoming reference task
	 * 
	 * @param storeNode The store node.
	 * @param refs The concrete reference to points to.
	 * @param operation The incoming reference operation.
	 */
	public void addIncomingReferenceTask(ITreeStoreNode storeNode, Collection<IConcreteReference> refs,
			ICompiledIncomingReferenceOperation operation);

	/**
	 * Adds the task to feed the result acceptor with the rows matching the query
	 * 
	 * @param sourcePartition The partition of the root node from which the matching rows will be retrieved
	 * @param resultAcceptor The matching rows acceptor
	 */
	public void addResultAcceptorTask(IStorePartitionView sourcePartition, IPartitionedResultAcceptor resultAcceptor);

	/**
	 * Builds the execution plan.
	 * 
	 * @return The execution plan
	 */
	public List<ACompiledTask> build();
}
