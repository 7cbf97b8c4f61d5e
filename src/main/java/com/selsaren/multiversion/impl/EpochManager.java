package com.selsaren.multiversion.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.log.IDeleteEpochLogHandler;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.fwk.QuartetRuntimeException;

import java.lang.ref.ReferenceQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Implementation of an {@link IEpochManager} which applies an {@link IEpochManagementPolicy policy}
 * for clean up.
 * </p>
 *
 */
public class EpochManager extends AEpochManager<IVersionHistory<? extends ISquashableVersion<?>>> {

	private static final Logger LOGGER = MessagesDatastore.getLogger(EpochManager.class);

	/**
	 * Pool used for clean up (it executes a single-task).
	 *
	 * @see #onCommit(IEpoch)
	 */
	protected Executor pool = new SingleTaskPool();

	/** Is the manager started. @see #start(IEpochManagementPolicy) */
	protected volatile boolean hasStarted;

	/** Reference queue for GCing versions. */
	protected final ReferenceQueue<IVersion> referenceQueue;

	/** Scheduler that can execute the policy regularly.
	 * @see #start(IEpochManagementPolicy)
	 */
	protected final ScheduledExecutorService scheduler;

	/** Thread able to execute a discard call everytime a version is GCed. */
	protected final Thread discardOnGc;

	/**
	 * The policy to enforce.
	 */
	protected final IEpochManagementPolicy policy;

	public EpochManager(IEpochManagementPolicy policy) {
		this.policy = policy;
		referenceQueue = new ReferenceQueue<>();

		// The thread is created here but is only started by start(), and only when the policy asks
		// for a GC-triggered discard.
		if(policy.discardTriggeredByGc()) {
			discardOnGc = new Thread(new DiscardOnGcTask(), "qfs-discard-on-gc");
			this.discardOnGc.setDaemon(true);
		} else {
			discardOnGc = null;
		}

		// When the interval is not positive, the scheduler stays null and start() schedules
		// nothing.
		if(policy.getInvokeInterval() > 0) {
			// Create a single-threaded and single-task scheduler.
			scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "epoch-manager");
					t.setDaemon(true);
					return t;
				}
			});
		} else {
			scheduler = null;
		}
	}

	@Override
	public EpochManager clone() {
		// A new manager, so the clone gets its own threads.
		return new EpochManager(policy);
	}

	@Override
	public void start() {
		start(this.policy);
	}

	@Override
	public void stop() {
		// stop the scheduler
		if(scheduler != null) {
			scheduler.shutdown();
			boolean timeout = true;
			try {
				// Running policy invocations get up to 10 seconds to finish before being
				// interrupted. If this thread is interrupted, timeout stays true and shutdownNow
				// is forced.
				timeout = !scheduler.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, "This thread should not have been interrupted.", e);
			}
			if(timeout){
				scheduler.shutdownNow();
			}
		}
		// stop the thread on off-heap garbage collection
		if(discardOnGc != null) {
			discardOnGc.interrupt();
		}
	}

	@Override
	protected <V extends ISquashableVersion<V>> IVersionHistory<V> doCreateVersionHistory(
			IMultiVersion forMultiVersion,
			IDeleteEpochLogHandler logHandler,
			IEpochCreator.IReleaseCallback<V> releaseCallback) {
		return new VersionHistory<V>(forMultiVersion,
				policy,
				referenceQueue,
				logHandler,
				releaseCallback);
	}

	@Override
	public void onCommit(IEpoch epoch) {
		// Launches a clean up task in a pool.
		// This prevents the commit thread from being blocked.
		// While a discard is running, we should leave it do its
		// job and not launch many tasks. Therefore we use a SingleTaskPool.
		if (policy.discardAtCommit()) {
			// Commits that arrive while a discard is pending are dropped by SingleTaskPool rather
			// than queued.
			pool.execute(new Runnable() {
				@Override
				public void run() {
					// Allow any exceptions and error to propagate in parent.
					try {
						discard();
					} catch(Throwable t) {
						LOGGER.log(Level.SEVERE, "An exception occured during the off-heap cleaning, we might leak!", t);
						// Rethrows the original throwable unchanged, including checked ones, so
						// SingleTaskPool records it and every later execute call fails.
						UnsafeUtil.throwException(t);
					}
				}
			});
		}
	}

	/**
	 * Helper on the main {@link IEpochManagementPolicy policy} that acts
	 * as a runnable for the {@link #start(IEpochManagementPolicy)} call.
	 */
	protected void invokePolicy() {
		policy.invoke(this);
	}

	/**
	 * Starts an epoch manager with the given policy.
	 *
	 * @param policy The policy to use for epoch management
	 */
	protected void start(IEpochManagementPolicy policy) {
		// The check and the set are not atomic, so two concurrent calls can both get past this
		// guard.
		if(hasStarted) {
			throw new IllegalStateException("The scheduler has already been started.");
		}
		hasStarted = true;

		long invokeInterval = policy.getInvokeInterval();
		if(invokeInterval > 0) {
			scheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						invokePolicy();
					} catch(Throwable r) {
						LOGGER.log(Level.SEVERE, "invokePolicy", r);
						// Per ScheduledExecutorService semantics, an escaping throwable cancels
						// all further scheduled runs.
						throw r;
					}
				}
			}, invokeInterval, invokeInterval, TimeUnit.MILLISECONDS);
		}
		if(policy.discardTriggeredByGc()) {
			discardOnGc.start();
		}
	}

	/**
	 * Special {@link Executor} that can only execute 1 task, discarding
	 * the remaining ones.
	 *
	 */
	static class SingleTaskPool implements Executor {

		/**
		 * Atomic flag signaling that there
		 * is already a submitted task.
		 */
		final protected AtomicBoolean hasPendingTask;

		/** First error raised by a task. */
		final protected AtomicReference<Throwable> error;

		/**
		 * Default constructor.
		 */
		public SingleTaskPool() {
			this.hasPendingTask = new AtomicBoolean(false);
			this.error = new AtomicReference<Throwable>();
		}

		@Override
		public void execute(final Runnable task) {

			// Once any task has failed, every later submission throws, so cleanup stops for good.
			if(error.get() != null) {
				throw new QuartetRuntimeException(error.get());
			}

			// Only submit a task if none is already pending.
			if(hasPendingTask.compareAndSet(false, true)) {
				QFSPools.commonPool().submit(new Runnable() {
					@Override
					public void run() {
						try {
							// The flag is cleared before the task runs so that a commit arriving
							// during the discard can queue one follow-up run and no release is
							// missed.
							hasPendingTask.set(false);
							task.run();
						} catch(Throwable r) {
							LOGGER.log(Level.SEVERE, "SingleTaskPool", r);
							error.compareAndSet(null, r);
						}
					} // run()
				});
			}
		} // execute

	}

	/**
	 * Runner able to discard epochs everytime a version is GCed.
	 * <p>
	 * It will continue to do that until interrupted.
	 *
	 */
	protected class DiscardOnGcTask implements Runnable {

		@Override
		public void run() {
			ReferenceQueue<IVersion> queue = referenceQueue;
			// The timeout only bounds each wait; the interrupt flag is rechecked after every wait
			// that returns.
			long timeOut = TimeUnit.HOURS.toMillis(1);
			while(!Thread.currentThread().isInterrupted()) {
				try {
					while(queue.remove(timeOut) != null) {
						// Drain the other enqueued references so that a
						// single discard covers all of them.
						while(queue.poll() != null);
						discard();
					}
				} catch(InterruptedException e) {
					LOGGER.info("Thread " + this + " is interrupted!");
					Thread.currentThread().interrupt();
					return;
				} catch(Throwable e) {
					// Other failures are logged, and the loop keeps waiting for further collected
					// versions.
					LOGGER.log(Level.SEVERE, "An exception occurred during the off-heap cleaning, we might leak!", e);
				}
			}
		}

	}

}
