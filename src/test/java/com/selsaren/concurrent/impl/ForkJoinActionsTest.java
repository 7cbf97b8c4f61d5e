/*
 * Tests the fork-join helpers used for batch work. A bounded action must split its range into
 * batches no larger than its threshold, and together they must cover each index exactly once. A
 * bounded task must merge its batch results in index order and surface a batch failure. Exec-join
 * actions are forked into a pool, tried by outside threads and joined by their owner, and each
 * must run exactly once. All tests share one pool of four workers, which is stopped after each
 * test.
 */
package com.selsaren.concurrent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.After;
import org.junit.Test;

/**
 * Splitting of the bounded tasks and single execution of the exec-join actions.
 */
public class ForkJoinActionsTest {

	/**
	 * Shared by every test and shut down after each one, so no worker outlives the test that
	 * started it.
	 */
	protected final ForkJoinPool pool = new ForkJoinPool(4);

	@After
	public void tearDown() {
		pool.shutdownNow();
	}

	/** Counts the calls on each index, as the tuple transformation of a transaction does by batch. */
	static class CountingAction extends BoundedAction {
		/**
		 * One counter per index, each expected to end at 1; the array keeps at least one slot even
		 * when the size is 0.
		 */
		final AtomicIntegerArray hits;
		/**
		 * Counts execute calls, so the empty range can be checked to run exactly once.
		 */
		final AtomicInteger calls = new AtomicInteger();

		CountingAction(int size, int threshold) {
			super(size, threshold);
			this.hits = new AtomicIntegerArray(Math.max(1, size));
		}

		@Override
		protected void execute(int from, int to) throws Exception {
			calls.incrementAndGet();
			// Each batch holds at most the threshold, or one index when the threshold is below 1;
			// for example, 10_000 indexes with threshold 64 give batches of at most 64.
			assertTrue(to - from <= Math.max(1, getThreshold()));
			for (int i = from; i < to; i++) {
				hits.incrementAndGet(i);
			}
		}
	}

	@Test
	public void testBoundedActionCoversEveryIndexOnce() {
		// Covers a split into many batches, a split into one index per batch, and a size of 5
		// below a threshold of 100, which runs as a single batch.
		for (int[] sizeAndThreshold : new int[][] { { 10_000, 64 }, { 1000, 1 }, { 5, 100 } }) {
			final CountingAction action = new CountingAction(sizeAndThreshold[0], sizeAndThreshold[1]);
			pool.invoke(new RecursiveBoundedAction(action));
			for (int i = 0; i < sizeAndThreshold[0]; i++) {
				assertEquals(1, action.hits.get(i));
			}
		}
		// An empty range is executed once, as an empty batch
		final CountingAction empty = new CountingAction(0, 10);
		// Invoked on the calling thread rather than through the pool.
		new RecursiveBoundedAction(empty).invoke();
		assertEquals(1, empty.calls.get());
	}

	/** Lists the indexes of its range, as the parallel rehash counts the entries of its blocks. */
	static class ListingTask extends BoundedTask<List<Integer>> {
		final int size;

		ListingTask(int size) {
			this.size = size;
		}

		@Override
		public int getSize() {
			return size;
		}

		@Override
		public int getThreshold() {
			// With size 13 and threshold 3 the range needs at least five batches, so the order is
			// checked across several merges.
			return 3;
		}

		@Override
		public List<Integer> execute(int from, int to) throws Exception {
			// Fails any batch whose range holds index 13, so a task over 13 indexes (0 to 12)
			// succeeds and one over 20 fails.
			if (from <= 13 && 13 < to) {
				throw new IOException("index 13");
			}
			final List<Integer> l = new ArrayList<>();
			for (int i = from; i < to; i++) {
				l.add(i);
			}
			return l;
		}

		@Override
		public List<Integer> merge(List<Integer> left, List<Integer> right) {
			// Appends the right list to the left one, so merged results are in index order only if
			// the left part covers the lower indexes.
			left.addAll(right);
			return left;
		}
	}

	@Test
	public void testBoundedTaskMergesTheRangesInOrder() {
		final List<Integer> all = new RecursiveBoundedTask<>(new ListingTask(13)).invoke();
		assertEquals(13, all.size());
		for (int i = 0; i < 13; i++) {
			assertEquals(Integer.valueOf(i), all.get(i));
		}
		try {
			pool.invoke(new RecursiveBoundedTask<>(new ListingTask(20)));
			fail("A failing range must fail the task");
		} catch (RuntimeException e) {
			// The IOException may be wrapped in one or more causes, so the cause chain is walked
			// until it is found.
			Throwable t = e;
			while (t != null && !(t instanceof IOException)) {
				t = t.getCause();
			}
			assertEquals("index 13", t.getMessage());
		}
	}

	@Test(timeout = 30000)
	public void testExecJoinRunsEachActionOnce() throws Exception {
		final int n = 64;
		// One counter per action; each must end at 1, however many threads reach that action.
		final AtomicInteger[] runs = new AtomicInteger[n];
		final List<ExecJoinAction> actions = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			final AtomicInteger count = runs[i] = new AtomicInteger();
			// Only action 7 throws, so exactly one join is expected to report a failure.
			final boolean failing = i == 7;
			actions.add(new ExecJoinAction() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void compute() {
					count.incrementAndGet();
					if (failing) {
						throw new IllegalStateException("rehash");
					}
				}
			});
		}
		// Forked in a pool, helped by outside threads, joined by the owner, as in a dictionary resize
		final Thread[] helpers = new Thread[3];
		for (int h = 0; h < helpers.length; h++) {
			helpers[h] = new Thread(() -> {
				for (ExecJoinAction a : actions) {
					// Skips actions already reserved by another thread and tries the rest,
					// competing with the pool workers and the owner's joins.
					if (!a.isReserved()) {
						a.tryInvoke();
					}
				}
			});
		}
		final List<Integer> failed = new ArrayList<>();
		pool.invoke(new RecursiveAction() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void compute() {
				for (ExecJoinAction a : actions) {
					// All actions are forked before the helpers start, so each one is queued
					// before any helper can try it.
					a.fork();
				}
				for (Thread t : helpers) {
					t.start();
				}
				// Joined from last to first, so the owner meets the actions in a different order
				// from the one they were forked in.
				for (int i = n - 1; i >= 0; i--) {
					try {
						actions.get(i).execJoin();
					} catch (IllegalStateException e) {
						// Only the owner's join of action 7 is expected to land here, and only
						// once.
						failed.add(i);
					}
				}
			}
		});
		// Helpers are joined before the counters are read, so every run they made is counted.
		for (Thread t : helpers) {
			t.join();
		}
		for (int i = 0; i < n; i++) {
			assertEquals(1, runs[i].get());
		}
		assertEquals(List.of(7), failed);
	}

}
