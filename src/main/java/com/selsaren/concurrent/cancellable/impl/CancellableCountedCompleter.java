package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.InterruptedTaskException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountedCompleter;

/**
 * {@link CountedCompleter} whose tree of tasks shares one {@link ExceptionInterruptor}: cancelling
 * a task of the tree, or an exception in any of them, interrupts the others, which stop at their
 * next check (see {@link CancellationUtils#checkCurrentInterruption()}).
 * <p>
 * Subclasses do their work in {@link #computeSafely()}, signal the end of it in
 * {@link #afterCompute(Throwable)} (usually with {@link #tryComplete()}), and run what must follow
 * the completion of the whole subtree in {@link #onRegularCompletion(CountedCompleter)}.
 *
 * @param <T> the type of the result
 */
public abstract class CancellableCountedCompleter<T> extends CountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** The interruptor shared by the whole tree of tasks */
	protected final ExceptionInterruptor interruptor;

	/**
	 * Creates a task reporting to a cancellable parent, and sharing its interruptor.
	 *
	 * @param parent the parent completer, null for a root task with its own interruptor
	 */
	public CancellableCountedCompleter(CancellableCountedCompleter<?> parent) {
		super(parent);
		// A child takes its parent's interruptor, so a failure or cancellation anywhere in the
		// tree stops every task of it.
		this.interruptor = parent == null ? new ExceptionInterruptor() : parent.interruptor;
	}

	/**
	 * Creates a task reporting to any completer. It shares the interruptor of the closest
	 * cancellable completer above it, or gets its own if there is none.
	 *
	 * @param parent the parent completer, may be null
	 */
	public CancellableCountedCompleter(CountedCompleter<?> parent) {
		super(parent);
		// Walks up past completers of other kinds, so a cancellable task under a plain completer
		// still joins the tree of the nearest cancellable ancestor.
		CountedCompleter<?> c = parent;
		while (c != null && !(c instanceof CancellableCountedCompleter)) {
			c = c.getCompleter();
		}
		this.interruptor = c == null ? new ExceptionInterruptor() : ((CancellableCountedCompleter<?>) c).interruptor;
	}

	/**
	 * Creates a root task with the given interruptor, which can be shared with other work.
	 *
	 * @param interruptor the interruptor, null to create one
	 */
	public CancellableCountedCompleter(ExceptionInterruptor interruptor) {
		super(null);
		this.interruptor = interruptor == null ? new ExceptionInterruptor() : interruptor;
	}

	/**
	 * The work of the task, run by {@link #compute()} once it checked that the tree is not
	 * interrupted.
	 *
	 * @throws Throwable any failure, which interrupts the tree and completes this task exceptionally
	 */
	protected abstract void computeSafely() throws Throwable;

	/**
	 * Called at the end of {@link #compute()}, whatever its outcome.
	 *
	 * @param t the failure of the computation, null if it succeeded
	 */
	protected abstract void afterCompute(Throwable t);

	/**
	 * Runs {@link #computeSafely()} with this task's interruptor as the current one, then
	 * {@link #afterCompute(Throwable)}. A failure interrupts the whole tree and completes this task
	 * exceptionally (which reaches its completers).
	 */
	@Override
	public void compute() {
		Throwable failure = null;
		// Entered before the check and the work, so cancellable tasks created inside computeSafely
		// take this tree's interruptor as theirs.
		final IInterruptor previous = CancellationUtils.enter(this.interruptor);
		try {
			// If the tree is already interrupted, this lands in the catch below: the task
			// completes exceptionally without running its work.
			this.interruptor.checkInterruption();
			computeSafely();
		} catch (Throwable t) {
			failure = t;
			fail(t);
		} finally {
			// Restored in finally because the pool thread goes on to run unrelated tasks.
			// afterCompute therefore runs outside this task's interruptor.
			CancellationUtils.restore(previous);
		}
		afterCompute(failure);
	}

	/**
	 * Runs {@link #onRegularCompletion(CountedCompleter)} unless this task already completed
	 * abnormally. A failure there interrupts the tree and completes this task exceptionally.
	 */
	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		// Once this task has failed or been cancelled, the follow-up work of onRegularCompletion
		// is skipped.
		if (isCompletedAbnormally()) {
			return;
		}
		final IInterruptor previous = CancellationUtils.enter(this.interruptor);
		try {
			onRegularCompletion(caller);
		} catch (Throwable t) {
			fail(t);
		} finally {
			CancellationUtils.restore(previous);
		}
	}

	/**
	 * Called when all the pending work of this task is done and nothing failed so far. Overriders
	 * call it first: it throws {@link InterruptedTaskException} if the tree has been interrupted,
	 * so that no further work is done.
	 *
	 * @param caller the task that triggered the completion
	 * @throws Throwable any failure
	 */
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		this.interruptor.checkInterruption();
	}

	/**
	 * Cancels this task, then interrupts the whole tree, so that the other tasks stop as well.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		final boolean cancelled = super.cancel(mayInterruptIfRunning);
		// The tree is interrupted even when super.cancel returned false, for example because this
		// task had already completed.
		this.interruptor.interrupt(new CancellationException("Task cancelled: " + this));
		return cancelled;
	}

	/**
	 * Interrupts the tree with the given failure and completes this task exceptionally.
	 *
	 * @param t the failure
	 */
	protected void fail(Throwable t) {
		// The tree is marked interrupted before the exceptional completion reaches this task's
		// completers. Only the first cause in the tree is kept.
		this.interruptor.interrupt(t);
		completeExceptionally(t);
	}

}
