/*
 * A completer that does no work of its own and serves as a synchronization point. Callers wait on
 * it with awaitCompletion, and it completes through the standard CountedCompleter pending-count
 * mechanism.
 */
package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.ExceptionInterruptor;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.util.ICompletionSync;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Utility class for synchronizing on completion of ForkJoinTasks. The
 * awaitCompletion method uses ForkJoinTask.join directly.
 */
public class CompletionSync extends CancellableCountedCompleter<Void> implements ICompletionSync {

	private static final long serialVersionUID = 1L;

	protected final static Logger logger = MessagesDatastore.getLogger(CompletionSync.class);

	/**
	 * Constructor
	 */
	public CompletionSync() {
		// The cast selects the parent-completer constructor, so a null argument cannot be
		// ambiguous and this completer has no parent.
		super((CancellableCountedCompleter<?>) null);
	}

	/**
	 * Constructor
	 *
	 * @param interruptor the interruptor
	 */
	public CompletionSync(ExceptionInterruptor interruptor) {
		super(interruptor);
	}

	/**
	 * Constructor
	 *
	 * @param parent the parent completer
	 */
	protected CompletionSync(CountedCompleter<?> parent) {
		super((CountedCompleter<?>) parent);
	}

	@Override
	protected void computeSafely() {
		/* do nothing */
	}

	@Override
	protected void afterCompute(Throwable t) {
		// tryComplete decrements the pending count if it is above zero, otherwise completes this
		// task and propagates completion.
		tryComplete();
	}

	@Override
	public void awaitCompletion() {
		join();
	}

	@Override
	public void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException {
		try {
			get(timeout, unit);
		} catch (InterruptedException | ExecutionException ex) {
			// Interruption and execution failures are wrapped unchecked, because this method
			// declares only TimeoutException.
			throw new RuntimeException(ex);
		} catch (TimeoutException ex) {
			// Cancels this completer on timeout before rethrowing, so it is not left pending.
			this.cancel(true);
			throw ex;
		}
	}
}
