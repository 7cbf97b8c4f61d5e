/*
 * Tasks in this file compute, for one node of a tree query plan and one store partition, the list
 * of matching row indexes, and write it into a shared holder keyed by that node and the partition
 * id. Each task does its work in execute(), which runs from onRegularCompletion after the
 * superclass completion handling, so the counted-completer wiring decides when a task may run.
 * Three variants exist: a partition content scan, a lookup through the partition's own reference,
 * and a lookup through incoming references. getSummary renders a task list with its dependencies
 * for diagnostics.
 */
package com.selsaren.store.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

public abstract class ACompiledTask  extends MultiCancellableCountedCompleter<Void>{
	
	private static final long serialVersionUID = 1L;
	
	protected final IStorePartitionView partition;
	protected final ITreeStoreNode node;
	/**
	 * Shared between tasks: it supplies input rows and receives this task's output, keyed by
	 * (node, partition id).
	 */
	protected final IMatchingRowsHolder holder;
	
	
	public ACompiledTask(IStorePartitionView partition, ITreeStoreNode node, IMatchingRowsHolder holder, CancellableCountedCompleter<Void> completer) {
		super(completer);
		this.partition   = partition;
		this.node        = node;
		this.holder = holder;
	}

	/**
	 * Calls tryComplete whatever throwable is passed, so the counted-completer chain advances even
	 * when t is non-null.
	 */
	protected void afterCompute(Throwable t) {
		this.tryComplete();
	}
	
	/**
	 * To override only if one does not want to handle exceptions 
	 * thrown during the compute() method in afterCompute().
	 * Otherwise override compute(). 
	 */
	protected void computeSafely() throws Throwable {
		
	}
	
	/**
	 * execute() runs only if the superclass handling returns normally; an exception there skips
	 * execute() and propagates.
	 */
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable{
		super.onRegularCompletion(caller);
		execute();
	}

	/**
	 * Stores the result under this task's node and partition id, so any later task reading the
	 * same pair sees these rows.
	 */
	protected void setMatchingRows(TIntArrayList rows) {
		int partitionId = partition.getPartitionId();
		holder.setMatchingRows(node, partitionId, rows);
	}
	
	public abstract void execute();
	
	/**
	 * Scheduling is left to the partition, which receives this task.
	 */
	public void submit() {
		partition.submitTask(this);
	}
	
	
	/**
	 * Narrows the node's current rows by applying each content operation in turn to the previous
	 * operation's output.
	 */
	public static class CompiledPartitionSearchTask extends ACompiledTask {

		private static final long serialVersionUID = 1L;
		protected final Collection<ICompiledPartitionContentOperation> operations;
		protected final Object[] parameters;

		public CompiledPartitionSearchTask(IStorePartitionView partition, ITreeStoreNode node, IMatchingRowsHolder holder, Collection<ICompiledPartitionContentOperation> operations, Object[] parameters, CancellableCountedCompleter<Void> completer) {
			super(partition, node, holder, completer);
			this.operations = operations;
			this.parameters = parameters;
		}

		@Override
		public void execute() {
			// Needs at least one operation; with assertions off, an empty collection writes the
			// holder's current rows back unchanged.
			assert !this.operations.isEmpty();

			TIntArrayList filter = holder.getMatchingRows(node, partition.getPartitionId());
			for (ICompiledPartitionContentOperation operation: this.operations) {
				// Example: rows [1,4,7], the first operation keeps [4,7], the second keeps [7],
				// and [7] is stored.
				filter = operation.search(partition, filter, this.parameters);
				// Once nothing matches, later operations cannot add rows, so they are skipped and
				// the empty list is stored.
				if (filter.isEmpty()) { // no match, we do not need to proceed (should be rare)
					break;
				}
				// Checked between operations so a cancelled query stops before starting the next,
				// possibly costly, search.
				CancellationUtils.checkCurrentInterruption();
			}
			setMatchingRows(filter);
		}
		
		@Override
		public String toString() {
			return "Scan " + partition;
		}
	}
	
	/**
	 * Delegates row computation to an operation that reads this partition and the holder's
	 * existing results.
	 */
	public static class CompiledOwnReferenceTask extends ACompiledTask {

		private static final long serialVersionUID = 1L;
		protected final ICompiledOwnReferenceOperation operation;
		
		public CompiledOwnReferenceTask(IStorePartitionView partition, ITreeStoreNode node, IMatchingRowsHolder holder, ICompiledOwnReferenceOperation operation, CancellableCountedCompleter<Void> completer) {
			super(partition, node, holder, completer);
			this.operation = operation;
		}

		@Override
		public void execute() {
			TIntArrayList result = operation.proceed(partition, holder);
			setMatchingRows(result);
		}
		
		@Override
		public String toString() {
			// Resolves the reference name through the partition on each call, using the
			// operation's reference id.
			return "Target-to-Owner: " + "via ref " + partition.getConcreteReference(operation.getReferenceId()).getReference().getMetadata().getName() + " --> " + partition;
		}
	}

	
	/**
	 * Computes rows in the target partition of a group of references, from the owners' results.
	 */
	public static class CompiledIncomingReferenceTask extends ACompiledTask {

		private static final long serialVersionUID = 1L;
		protected final ICompiledIncomingReferenceOperation operation;
		protected final Collection<IConcreteReference> references;

		public CompiledIncomingReferenceTask(Collection<IConcreteReference> references,
				ITreeStoreNode node, IMatchingRowsHolder holder,
				ICompiledIncomingReferenceOperation operation,
				CancellableCountedCompleter<Void> completer) {
			// The task's partition is the first reference's target partition, so references must
			// be non-empty or next() throws NoSuchElementException.
			super(references.iterator().next().getTargetPartition(), node, holder, completer);
			this.references = references;
			this.operation = operation;
		}

		@Override
		public void execute() {
			TIntArrayList result = operation.proceed(references, holder);
			setMatchingRows(result);
		}
		
		@Override
		public String toString() {
			
			 StringBuilder sb = new StringBuilder();
			 
			 
			 // The heading uses the first reference's name; one line per reference then shows
			 // owner partition --> target partition.
			 sb.append("Owner-to-Target: " + "via ref " + references.iterator().next().getReference().getMetadata().getName());
			 
			 for (IConcreteReference ref : references) {
				 sb.append(System.lineSeparator()).append("                           " + ref.getOwnerPartition() + " --> " + partition);
			 }
			 
			 return sb.toString();
		}
	}
	
	
	/**
	 * For each task, lists the tasks it must execute before (its parents): a parent also in the
	 * list is shown as #index, any other parent as class name, pending count and identity hash.
	 */
	public static String getSummary(List<? extends MultiCancellableCountedCompleter<?>> tasks) {
		
		int idx = 0;
		StringBuilder sb = new StringBuilder();
		for(MultiCancellableCountedCompleter<?> task : tasks) {
			// indexOf returns the first equal element, so it differs from idx only for a repeat:
			// for [A, B, A], position 2 prints "Task #2 is task 0".
			int otherTaskIdx = tasks.indexOf(task);
			if(otherTaskIdx ==idx) {
				sb.append("Task #" + idx + ": ").append("execute before { ");
				
				for(CancellableCountedCompleter<?> parent : task.getParents()) {
					int childId = tasks.indexOf(parent);
					// -1 means the parent is not in the list.
					if(childId==-1) {
						sb.append(parent.getClass().getSimpleName()).append("-")
						.append(parent.getPendingCount()).append("-")
						.append(System.identityHashCode(parent)).append(" ");
					} else {
						sb.append("#").append(childId).append(" ");	
					}
				}
				
				sb.append(" } : ").append("pendingCount ").append(task.getPendingCount()).append(" ").append(task).append(System.lineSeparator());
			} else {
				sb.append("Task #" + idx + " is task " + otherTaskIdx).append(System.lineSeparator());
			}
			
			idx++;
		}
		
		return sb.toString();		
	}


}
