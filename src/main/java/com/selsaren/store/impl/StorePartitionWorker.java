package com.selsaren.store.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.TransactionType;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible for a single-threaded worker, i.e. executing updates on a
 * {@link IStorePartition partition} for a mutually exclusive execution on the required data
 * structure.
 */
public class StorePartitionWorker extends RecursiveAction  {
	private static final long serialVersionUID = -4806306046235134181L;
	private static final Logger LOG = MessagesDatastore.getLogger(StorePartitionWorker.class);

	/** Size of the update queue, used to prevent too many updates being buffered */
	public static final int QUEUE_LIMIT = 8;

	/** The datastore data structures (the global structure is used to apply updates) */
	protected final StorePartitionTransaction storePartitionTransaction;

	/** An internal queue to process in one thread */
	protected final Queue<IStorePartitionWorkUnit> workQueue = new ConcurrentLinkedQueue<>();

	/** Whether transaction is incremental or not, to determine if an impact should be passed to the work unit */
	protected final TransactionType currentTransactionType;
	
	protected final ForkJoinPool pool;
	
	protected final RunningState state = new RunningState();
	
	protected final PerformWorkUnitAction performAction = new PerformWorkUnitAction();
	
	/**
	 * Creates a new {@link StorePartitionWorker} running in the transaction pool.
	 *
	 * @param storePartitionTransaction the partition transaction to apply the updates to
	 * @param transactionType the type of the transaction
	 */
	public StorePartitionWorker(StorePartitionTransaction storePartitionTransaction, TransactionType transactionType) {
		// Defaults to the transaction pool of the store's mixed workload pool.
		this(storePartitionTransaction, transactionType, storePartitionTransaction.base.mixedWorkloadPool.getTransactionPool());
	}
	
	/**
	 * Creates a new {@link StorePartitionWorker}.
	 *
	 * @param storePartitionTransaction the partition transaction to apply the updates to
	 * @param transactionType the type of the transaction
	 * @param threadPool the pool the worker is submitted to
	 */
	public StorePartitionWorker(StorePartitionTransaction storePartitionTransaction, TransactionType transactionType, final ForkJoinPool threadPool) {
		this.storePartitionTransaction = storePartitionTransaction;
		this.pool = threadPool;
		this.currentTransactionType = transactionType;
		// The constructor submits the worker at once; the state starts as DONE with no joiners, so
		// the first schedule skips the join.
		schedule(true);
	}
	
	
	/**
	 * Joins this worker's task, incrementing the join count while waiting.
	 * Will not return until the task is done.
	 */
	protected void joinWorker() {
		// The join count is raised around join() so that trySchedule in another thread waits and
		// does not reinitialize this task while it is being joined.
		final RunningState state = this.state;
		do {
			state.incrementJoinCount();
			try {
				join();
			} finally {
				state.decrementJoinCount();
			}
			// isDone() will not return true if a new task was submitted.
		} while (!isDone());
	}

	/**
	 * This method schedules the {@link StorePartitionWorker worker} if and only if no other task is ready to be executed.
	 *
	 * @param firstSchedule True if the partition can be scheduled without any further check
	 */
	protected void schedule(boolean firstSchedule) {
		final RunningState state = this.state;
		
		// A previous run may have finished; joining first surfaces its exception before the task
		// is reinitialized and resubmitted.
		if (!firstSchedule && state.isDone()) {
			try {
				joinWorker();
			} catch (Throwable t) {
				propagateExceptionToPendingUnits(t);
				// rethrow caught Throwable so that the Transaction's fork/join
				// task records the errors which otherwise would be ignored.
				throw t;
			}
			
		}
		
		// If another thread has incremented the join count by now this is a waste
		// but not harmful.
		
		while (state.isDone()) {
			// Fails while another thread is joining or has already scheduled; the loop then exits
			// once the state leaves DONE.
			if (state.trySchedule()) {
				// reinitialize() resets the ForkJoinTask status so the same object can be
				// submitted again.
				reinitialize();
				pool.submit(this);
				return;
			}
		}
		
	}
	
	protected void submit(IStorePartitionWorkUnit workUnit) {
		// Bounds buffering: with QUEUE_LIMIT 8, an eighth pending unit makes the caller wait for
		// the worker to drain before adding.
		if (workQueue.size() >= QUEUE_LIMIT) {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest("Partition worker is being rescheduled because the work queue (" + QUEUE_LIMIT + ") is full for partition " + storePartitionTransaction);
			}
		
			joinWorker();
			addToWorkingQueue(workUnit);
		} else {
			addToWorkingQueue(workUnit);
		}
		
	}
	
	protected boolean submitNonBlocking(IStorePartitionWorkUnit workUnit) {
		// Reports whether there is still room after this addition; with a limit of 8, true only
		// when fewer than 7 units were queued. The unit is queued either way.
		boolean result = workQueue.size() < QUEUE_LIMIT - 1;
		addToWorkingQueue(workUnit);
		return result;
	}

	protected void addToWorkingQueue(IStorePartitionWorkUnit workUnit) {
		workQueue.add(workUnit);
		// ensureRunning fails when the state is RUNNING, in which case the running compute() will
		// pick up the new unit, or DONE, in which case schedule starts a new run.
		if (!state.ensureRunning()) {
			schedule(false);
		}
	}

	
	protected void awaitCompletion() {
		// Loops because new units may be added while joining, restarting the worker after a
		// finished run.
		while (!workQueue.isEmpty() || !state.isDone()) {
			if (isDone()) {
				schedule(false);
			}
			
			joinWorker();
		}
		// Final join rethrows any exception from the last run.
		joinWorker();
	}
	
	protected void stopCompletion() {
		
		// dump any remaining tasks
		workQueue.clear();
		
		// Raising the join count blocks rescheduling while the current run is awaited.
		state.incrementJoinCount();
		
		// quietlyJoin waits without throwing any exception of the run.
		quietlyJoin();
		state.decrementJoinCount();
	}

	
	@Override
	protected void compute() {
		try {
			processPendingUnits(performAction);
		} catch (Throwable e) {
			propagateExceptionToPendingUnits(e);
			// Records the failure on this task so a later join rethrows it.
			completeExceptionally(e);
		}
	}

	/**
	 * Call the worker exception callback on all pending work units.
	 * 
	 * This should only be called just before this worker stops and abandons all
	 * pending units.
	 * @param e the exception to notify the pending units of
	 */
	protected void propagateExceptionToPendingUnits(Throwable e) {
		IWorkUnitProcessingAction action = new ExceptionNotificationWorkUnitAction(e);
		
		// When DONE no thread drains the queue, so units are polled here directly.
		if (state.isDone()) {
			// No compute() is running, we just need to notify callbacks.
			IStorePartitionWorkUnit unit;
			while ((unit = workQueue.poll()) != null) {
				action.process(unit);
			}
		} else {
			// A compute() thread may be executing:
			// processing is done according to calls made in compute()
			processPendingUnits(action);
		}
		
	}
	
	
	protected void processPendingUnits(IWorkUnitProcessingAction action) {
		final RunningState state = this.state;
		
		do {
			// A unit added during TERMINATING switches the state back to RUNNING through
			// addToWorkingQueue; this covers the case where it did not.
			if (!state.isRunning()) {
				state.ensureRunning();
			}
			
			IStorePartitionWorkUnit unit;
			while ((unit = workQueue.poll()) != null) {
				action.process(unit);
			}
			
			// Drain then mark TERMINATING; if a unit arrives meanwhile, ensureRunning in the
			// producer moves back to RUNNING and tryTerminate fails, so the loop drains again
			// instead of losing it.
			state.initiateTermination();
		} while (!workQueue.isEmpty() || !state.tryTerminate() );
	}

	/**
	 * Action that calls the expected processing code on work units.
	 * 
	 * The impact of the partition transaction is passed for incremental
	 * transactions, none for initial ones.
	 */
	protected class PerformWorkUnitAction implements IWorkUnitProcessingAction {

		@Override
		public void process(IStorePartitionWorkUnit unit) {
			IStorePartitionUpdate update = null;

			// We do not send an impact to a notifying unit
			if (unit.getClass() != StorePartitionNotifyingUnit.class) {
				// Incremental transactions pass the partition impact; initial ones pass null.
				switch (currentTransactionType) {
				case INITIAL:
					update = null;
					break;
				case INCREMENTAL:
					update = storePartitionTransaction.getImpact();
					break;
				default:
					throw new QuartetRuntimeException("Incorrect transaction type: " + currentTransactionType);

				}
			}

			unit.run(storePartitionTransaction, update);
		}
		
	}
	
	/**
	 * Action executing the exception notification path on all units.
	 */
	protected class ExceptionNotificationWorkUnitAction implements IWorkUnitProcessingAction {

		protected final Throwable ex;
		
		public ExceptionNotificationWorkUnitAction(Throwable ex) {
			this.ex = ex;
		}
		
		@Override
		public void process(IStorePartitionWorkUnit unit) {
			unit.onWorkerException(ex);
		}
		
	}
	
	/**
	 * Callback to perform an action on a work unit.
	 */
	protected static interface IWorkUnitProcessingAction {
		
		/**
		 * Perform processing on a pending work unit.
		 * @param unit the work unit to process
		 */
		abstract void process(IStorePartitionWorkUnit unit);
	}
	
	
	/**
	 * Scheduling state of the worker in the bottom 16 bits, join count in the top 16 bits.
	 */
	protected static class RunningState extends AtomicInteger {

		private static final long serialVersionUID = 1L;
		/**
		 * State flag indicating that the worker task is scheduled or running.
		 */
		public static final int RUNNING = 0x0001;
		/**
		 * State flag indicating that the task was running but is in the process of terminating.
		 */
		public static final int TERMINATING = 0x0002;
		/**
		 * State flag indicating that no task is currently executing.
		 */
		public static final int DONE = 0x0004;
		/**
		 * Mask for bottom 16 bits.
		 */
		protected static final int STATE_MASK = 0x0000FFFF;
		/**
		 * Number of bits to bitshift to set/get for thread count.
		 */
		protected static final int COUNT_SHIFT = Short.SIZE;
		/**
		 * Mask for top 16 bits.
		 */
		protected static final int COUNT_MASK = 0xFFFF0000;
		/**
		 * Creates the state as DONE with a join count of zero.
		 */
		public RunningState() {
			super(DONE);
		}
		
		/**
		 * Get the schedule state.
		 * @param val the packed value
		 * @return the state set in the given <code>val</code>
		 */
		protected int getState(int val) {
			return val & STATE_MASK;
		}
		
		/**
		 * Set the current schedule state in val.
		 * @param val the packed value
		 * @param state the state to set
		 * @return the packed value with the given state
		 */
		protected int setState(int val, int state) {
			return (val & ~STATE_MASK) | (state & STATE_MASK);
		}
		
		/**
		 * Get current join count.
		 * @param val the packed value
		 * @return join count set in the given <code>val</code>
		 */
		protected int getCount(int val) {
			// The unsigned shift keeps a count up to 65535 non-negative.
			return (val & COUNT_MASK) >>> COUNT_SHIFT;
		}
		/**
		 * Set current join count.
		 * @param val the packed value
		 * @param count the join count to set
		 * @return the packed value with the given join count
		 */
		protected int setCount(int val, int count) {
			// The count is not masked: a value beyond 16 bits or a negative count would overwrite
			// the sign bit and is not detected.
			return (count << COUNT_SHIFT) | (val & STATE_MASK);
		}
		
		/**
		 * Test if given flags are set in val.
		 * @param val the packed value
		 * @param flags the flags to test
		 * @return True if any of the given flags are set.
		 */
		protected boolean hasFlags(int val, int flags) {
			return (val & flags) != 0;
		}
		
		/**
		 * Transition between the source and destination state.
		 * Fails only if the source state is no longer set.
		 * @param fromState the accepted source state flags
		 * @param toState the destination state
		 * @return True if transition succeeded.
		 */
		protected boolean transitionState(final int fromState, final int toState) {
			int current;
			// Retries the CAS only while one of the accepted source flags is still set; fails as
			// soon as none is.
			while (hasFlags(current = get(), fromState)) {
				if (compareAndSet(current, setState(current, toState))) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Increment join count by one, perform CAS on failure.
		 */
		public void incrementJoinCount() {
			int current;
			// Single CAS retry loop so that concurrent join count changes never lose an update,
			// and the state bits are preserved.
			while (!compareAndSet(current = get(), setCount(current, getCount(current) + 1))) {
				// loop.
			}
		}
		
		/**
		 * Decrement join count by one, perform CAS on failure.
		 */
		public void decrementJoinCount() {
			int current;
			while (!compareAndSet(current = get(), setCount(current, getCount(current) - 1))) {
				// loop.
			}
		}

		/**
		 * Attempt to schedule the task, waiting while the join count is not zero.
		 * @return True if the caller thread performed the task scheduling.
		 */
		public boolean trySchedule() {
			int current;
			while (hasFlags(current = get(), DONE)) {
				// Schedules only when nobody is joining; a non-zero count makes this spin until
				// the joiners leave or the state changes.
				if (getCount(current) == 0 && compareAndSet(current, setState(current, RUNNING))) {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Initiate termination.
		 * @throws IllegalStateException if the current state is not RUNNING
		 */
		public void initiateTermination() {
			if (!transitionState(RUNNING, TERMINATING)) {
				// Termination is only valid from RUNNING; any other state indicates a broken
				// protocol, and the packed value is reported.
				throw new IllegalStateException(String.valueOf(get()));
			}
		}
		
		/**
		 * Attempts to set the DONE state if current state is equal to TERMINATING.
		 * @return True if termination succeeds.
		 */
		public boolean tryTerminate() {
			return transitionState(TERMINATING, DONE);
		}
		
		/**
		 * Attempts to set RUNNING state if current state is TERMINATING.
		 * @return True if running state was set.
		 */
		public boolean ensureRunning() {
			return transitionState(TERMINATING, RUNNING);
		}
		
		
		/**
		 * @return True if the current state is RUNNING
		 */
		public boolean isRunning() {
			return hasFlags(get(), RUNNING);
		}
		
		/**
		 * @return True if the task is DONE
		 */
		public boolean isDone() {
			return hasFlags(get(), DONE);
		}
		
	}
	
}
