/*
 * Tests trees of cancellable counted completers on a four-thread fork-join pool of their own. A
 * Sync root has no work of its own and counts its children: each child adds one to the root's
 * pending count before it is built, and each task calls tryComplete after its work, so the root
 * completes once its own run and every child have completed. The tests expect a failing child to
 * fail the root and stop its looping siblings, cancellation to stop running children and refuse
 * later ones, a step to run only after its prerequisites, and a recursive task to be refused once
 * the tree that created it is cancelled.
 */
package com.selsaren.concurrent.cancellable.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.util.InterruptedTaskException;
import com.selsaren.util.impl.InterruptionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * Cancellation and completion rules of the cancellable tasks, driven the way the query, store and
 * publication code drives them.
 */
public class CancellableTasksTest {

	protected final ForkJoinPool pool = new ForkJoinPool(4);

	@After
	public void tearDown() {
		// shutdownNow interrupts workers still looping, for example after an assertion failed
		// before a loop was stopped.
		pool.shutdownNow();
	}

	/** Root task counting its children, as CompletionSync does. */
	static class Sync extends CancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;
		volatile boolean completed;

		Sync() {
			// The null parent makes this task a root; the cast selects which constructor receives
			// it.
			super((CancellableCountedCompleter<?>) null);
		}

		@Override
		protected void computeSafely() {
		}

		@Override
		protected void afterCompute(Throwable t) {
			// With n children the pending count is n: this call takes it to n - 1, and the last
			// child's completion then completes the root; with two children it goes 2 to 1, then
			// 0, then the root completes.
			tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// Set only on regular completion, so the failure tests can check that the root never
			// completed normally.
			completed = true;
		}
	}

	/** Child task running some work, as the partition tasks of StoreBase do. */
	static CancellableCountedCompleter<Void> child(CountedCompleter<?> parent, Runnable work) {
		// Counted before the child exists, so the root cannot reach zero and complete while this
		// child is still waiting to run.
		parent.addToPendingCount(1);
		return new CancellableCountedCompleter<Void>(parent) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void computeSafely() {
				work.run();
			}

			@Override
			protected void afterCompute(Throwable t) {
				// A child has a pending count of zero, so this completes it and passes the
				// completion up to its parent.
				tryComplete();
			}
		};
	}

	/** Work that runs until its task is interrupted, checking through the given check. */
	static Runnable loop(CountDownLatch started, CountDownLatch stopped, List<Throwable> stops, Runnable check) {
		return () -> {
			// Lets the test wait until every loop is running before it injects a failure or
			// cancels.
			started.countDown();
			try {
				final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
				while (System.nanoTime() < end) {
					// The check throwing is the only way out before the 20-second deadline.
					check.run();
					Thread.onSpinWait();
				}
			} catch (RuntimeException e) {
				stops.add(e);
				// Rethrown after being recorded, so the task itself ends abnormally.
				throw e;
			} finally {
				// Counted also when the deadline passes without a throw, so the await cannot hang;
				// stops.size() then shows which loops were never interrupted.
				stopped.countDown();
			}
		};
	}

	static boolean hasCause(Throwable t, Class<?> type, String message) {
		// Walks the cause chain; a null message matches any message, so an
		// InterruptedTaskException caused by IllegalStateException("boom") matches at its second
		// link.
		for (; t != null; t = t.getCause()) {
			if (type.isInstance(t) && (message == null || message.equals(t.getMessage()))) {
				return true;
			}
		}
		return false;
	}

	@Test(timeout = 30000)
	public void testFailureStopsTheOtherTasksAndFailsTheRoot() throws Exception {
		final Sync sync = new Sync();
		final CountDownLatch started = new CountDownLatch(3), stopped = new CountDownLatch(3);
		final List<Throwable> stops = Collections.synchronizedList(new ArrayList<>());
		for (int i = 0; i < 3; i++) {
			pool.submit(child(sync, loop(started, stopped, stops, CancellationUtils::checkCurrentInterruption)));
		}
		// The failing child is submitted only after all three loops are running, so the failure
		// has to reach tasks that are already busy.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		pool.submit(child(sync, () -> {
			throw new IllegalStateException("boom");
		}));
		try {
			pool.invoke(sync);
			fail("The failure of a child must fail the root");
		} catch (RuntimeException e) {
			assertTrue(hasCause(e, IllegalStateException.class, "boom"));
		}
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
		// Each of the three loops stopped by throwing, not by reaching its deadline.
		assertEquals(3, stops.size());
		for (Throwable t : stops) {
			assertTrue(t instanceof InterruptedTaskException);
			assertTrue(hasCause(t, IllegalStateException.class, "boom"));
		}
		assertFalse(sync.completed);
	}

	@Test(timeout = 30000)
	public void testCancelStopsTheRunningTasks() throws Exception {
		final Sync sync = new Sync();
		final CountDownLatch started = new CountDownLatch(2), stopped = new CountDownLatch(2);
		final List<Throwable> stops = Collections.synchronizedList(new ArrayList<>());
		// These loops check through an InterruptionChecker created on the test thread rather than
		// through the current task.
		final InterruptionChecker checker = new InterruptionChecker();
		for (int i = 0; i < 2; i++) {
			pool.submit(child(sync, loop(started, stopped, stops, checker::checkInterruption)));
		}
		assertTrue(started.await(10, TimeUnit.SECONDS));
		sync.cancel(true);
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
		for (Throwable t : stops) {
			assertTrue(t instanceof InterruptedTaskException);
			assertTrue(t.getCause() instanceof CancellationException);
		}
		assertTrue(sync.isCancelled());

		// A task of the cancelled tree submitted later does not run its work
		final AtomicInteger runs = new AtomicInteger();
		// The late child still adds itself to the pending count of the cancelled root.
		final CancellableCountedCompleter<Void> late = child(sync, runs::incrementAndGet);
		pool.submit(late);
		// quietlyJoin waits without throwing, so the exception is read through getException.
		late.quietlyJoin();
		assertTrue(hasCause(late.getException(), CancellationException.class, null));
		assertEquals(0, runs.get());
	}

	/** Query step that runs after its prerequisites, as ACompiledTask. */
	static class Step extends MultiCancellableCountedCompleter<Void> {
		private static final long serialVersionUID = 1L;
		final String name;
		final List<String> log;

		Step(String name, List<String> log, CancellableCountedCompleter<Void> completer) {
			super(completer);
			// Each step adds one to the root's pending count, so the root waits for every step.
			completer.addToPendingCount(1);
			this.name = name;
			this.log = log;
		}

		@Override
		protected void computeSafely() {
		}

		@Override
		protected void afterCompute(Throwable t) {
			tryComplete();
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// A name starting with "fail" makes the step fail in its completion, before it is
			// logged.
			if (name.startsWith("fail")) {
				throw new IllegalArgumentException(name);
			}
			log.add(name);
		}

		/** Makes this step wait for the given one, as ExecutionPlanBuilder.setAsParent does. */
		void waitFor(Step prerequisite) {
			prerequisite.addParent(this);
			// One extra pending count per prerequisite: c, waiting for a and b, holds 2, so its
			// own run and both prerequisites must complete before c does.
			addToPendingCount(1);
		}
	}

	@Test(timeout = 30000)
	public void testStepRunsAfterItsPrerequisites() {
		final List<String> log = Collections.synchronizedList(new ArrayList<>());
		final Sync sync = new Sync();
		final Step a = new Step("a", log, sync), b = new Step("b", log, sync), c = new Step("c", log, sync);
		c.waitFor(a);
		c.waitFor(b);
		// Submitted in reverse order, so c starts first and its place in the log comes from the
		// counts, not from submission order.
		for (Step s : new Step[] { c, b, a }) {
			pool.submit(s);
		}
		pool.invoke(sync);
		assertTrue(sync.completed);
		assertEquals(3, log.size());
		// Only c's place is fixed; a and b may log in either order.
		assertEquals("c", log.get(2));
	}

	@Test(timeout = 30000)
	public void testStepOfAFailedPrerequisiteDoesNotRun() {
		final List<String> log = Collections.synchronizedList(new ArrayList<>());
		final Sync sync = new Sync();
		final Step a = new Step("fail-a", log, sync), c = new Step("c", log, sync);
		c.waitFor(a);
		pool.submit(c);
		pool.submit(a);
		try {
			pool.invoke(sync);
			fail("The failure of a step must fail the query");
		} catch (RuntimeException e) {
			assertTrue(hasCause(e, IllegalArgumentException.class, "fail-a"));
		}
		// c never completes regularly; the test expects it to end with InterruptedTaskException
		// and log nothing.
		c.quietlyJoin();
		assertTrue(c.isCompletedAbnormally());
		assertTrue(c.getException() instanceof InterruptedTaskException);
		assertTrue(log.isEmpty());
		assertFalse(sync.completed);
	}

	@Test(timeout = 30000)
	public void testRecursiveTaskBelongsToTheTaskThatCreatedIt() throws Exception {
		final Sync sync = new Sync();
		final List<CancellableRecursiveTask<Integer>> created = new ArrayList<>();
		final AtomicInteger runs = new AtomicInteger();
		// The creator builds two recursive tasks during its work and runs neither of them.
		final CancellableCountedCompleter<Void> creator = child(sync, () -> {
			for (int i = 0; i < 2; i++) {
				created.add(new CancellableRecursiveTask<Integer>() {
					private static final long serialVersionUID = 1L;

					@Override
					protected Integer compute() {
						CancellationUtils.checkCurrentInterruption();
						return runs.incrementAndGet();
					}
				});
			}
		});
		pool.submit(creator);
		pool.invoke(sync);
		// Runs in another pool, as a publication task does
		assertEquals(Integer.valueOf(1), ForkJoinPool.commonPool().invoke(created.get(0)));
		// The second task is invoked only after its creating tree has been cancelled; it is
		// expected to throw before it increments runs.
		sync.cancel(true);
		try {
			created.get(1).invoke();
			fail("A task of a cancelled tree must not run");
		} catch (InterruptedTaskException e) {
			assertEquals(1, runs.get());
		}
	}

}
