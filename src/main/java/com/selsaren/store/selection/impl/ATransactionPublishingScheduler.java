/*
 * Publishes one transaction's content to a set of composite listeners as a tree of fork/join
 * counted completers. A subclass's plan groups partition ids into lists. The root task forks one
 * fetching task per list, and each fetching task chains its list's partitions so they publish one
 * after another, while separate lists run concurrently. Each task reports to its parent through
 * pending counts, so the root finishes only after the partitions of every list are published.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

import gnu.trove.list.TIntList;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

public abstract class ATransactionPublishingScheduler implements ITransactionPublishingScheduler{
	
	@Override
	public CountedCompleter<Void> createTransactionPublisher(final CountedCompleter<?> parent, final ITransactionContent content,final  Collection<ICompositeSelectionListener> listeners) {
		// The plan is computed before the task is built, so its size can be counted into the
		// root's pending count in the constructor.
		final Collection<TIntList> plan = scheduleFetching(content);
		return new TransactionPublisher(parent, plan, content, listeners);
	}
	
	/**
	 * 
	 * @param content the content of the transaction
	 * @return A plan to perform the publication of the given content.
	 */
	protected abstract Collection<TIntList> scheduleFetching(final ITransactionContent content);
	
	protected static class TransactionPublisher extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;

		protected final Collection<TIntList> fetchingPlan;
		
		protected final ITransactionContent content;
		
		protected final Collection<ICompositeSelectionListener> listeners;

		public TransactionPublisher(
				final CountedCompleter<?> parent,
				final Collection<TIntList> fetchingPlan,
				final ITransactionContent content,
				final Collection<ICompositeSelectionListener> listeners) {
			super(parent);
			this.fetchingPlan  = fetchingPlan;
			this.content = content;
			this.listeners = listeners;
			
			// One pending unit per plan list. Together with the tryComplete in afterCompute, this
			// lets the task complete only after its own compute has run and each forked fetching
			// task has completed.
			addToPendingCount(this.fetchingPlan.size());
		}
		
		protected void computeSafely() throws Throwable {
			for (final TIntList partitionFetchingPlan : fetchingPlan) {
				// Giving each fetching task this publisher as parent is what uses up the pending
				// units added in the constructor.
				final PartitionsFetchingTask task = new PartitionsFetchingTask(this, listeners, partitionFetchingPlan, content);
				task.fork();
			}
		}

		protected void afterCompute(Throwable t) {
			tryComplete();
		}
	}
	
	protected static class PartitionsFetchingTask extends CancellableCountedCompleter<Void>  {
		private static final long serialVersionUID = 1L;
		
		protected final Collection<ICompositeSelectionListener> listeners;
		protected final TIntList partitionFetchingPlan;
		protected final ITransactionContent content;
		
		public PartitionsFetchingTask(
				final CountedCompleter<?> parent,
				final Collection<ICompositeSelectionListener> listeners,
				final TIntList partitionFetchingPlan,
				final ITransactionContent content) {
			super(parent);
			this.listeners = listeners;
			this.partitionFetchingPlan = partitionFetchingPlan;
			this.content = content;
		}
		
		protected void computeSafely() throws Throwable {
			// An empty list has no partition to publish, so no completer is created or performed.
			if (partitionFetchingPlan.isEmpty()) {
				return;
			}
			
			final int firstPartitionId = partitionFetchingPlan.get(0);
			
			final IPartitionTransactionContent initialPartitionContent = this.content.getPartitionContent(firstPartitionId);
			// Every link in the chain has this fetching task as parent, so their completions all
			// count against it. Only the first link starts here; each later one is started by the
			// link before it. For a list [4, 9, 2], partition 4 publishes first, then 9, then 2.
			final PublishCompleter rootCompleter =  new PublishCompleter(this, initialPartitionContent, listeners);
			PublishCompleter previousCompleter = rootCompleter;
			
			// Chain the partitions so that each one is published after the previous one completes
			for (int i = 1; i < partitionFetchingPlan.size(); i++) {
				final int partitionId = partitionFetchingPlan.get(i);
				final IPartitionTransactionContent partitionContent = this.content.getPartitionContent(partitionId);
				final PublishCompleter newCompleter =  new PublishCompleter(this, partitionContent, listeners);
				previousCompleter.setNext(newCompleter);
				previousCompleter = newCompleter;
			}
			
			rootCompleter.perform();
		}

		protected void afterCompute(Throwable t) {
			tryComplete();
		}
		
	}

	protected static class PublishCompleter extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;
		
		protected final ForkJoinPool partitionPool;
		protected final IPartitionTransactionContent partitionContent;
		protected final Collection<ICompositeSelectionListener> listeners;
		protected PublishCompleter next;
		
		public PublishCompleter(
				final CountedCompleter<?> parent,
				final IPartitionTransactionContent partitionContent,
				final Collection<ICompositeSelectionListener> listeners) {
			super(parent);
			this.partitionContent = partitionContent;
			// The target pool is taken once, here, from the partition's own pool, and perform
			// later compares it with the caller's pool.
			this.partitionPool = partitionContent.getPartitionPool().getTransactionPool();
			this.listeners = listeners;
		}
		
		protected void computeSafely() throws Throwable {
			partitionContent.publishToListeners(listeners);
		}
	
		protected void afterCompute(Throwable t) {
			tryComplete();
		}
	
		public void setNext(final PublishCompleter next) {
			this.next = next;
		}

		public void perform() {
			// Each link that starts raises the shared parent's pending count by one, so the
			// fetching task cannot finish while a started link is still running.
			getCompleter().addToPendingCount(1);
			// Run directly when already in the partition pool, otherwise submit to it
			final ForkJoinPool currentPool = ForkJoinTask.getPool();
			if (currentPool == partitionPool) {
				compute();
			} else {
				partitionPool.submit(this);
			}
		}
		
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// The last link has no next, so the chain stops there. Otherwise the next partition
			// starts only after this one has completed regularly, which keeps list order.
			if (next != null) {
				next.perform();
			}
		}
	}

	
}
