/*
 * Tests three structures under real threads: a Timer started and stopped from four threads, a
 * ConcurrentStack pushed and popped from four, and an AAsyncConsumer fed by three producers.
 * runConcurrently holds all threads at a latch, releases them together, joins them and fails on
 * any error they raised.
 */
package com.selsaren.concurrent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.util.impl.AAsyncConsumer;
import com.selsaren.util.timing.impl.Timer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The concurrent stack (through the timer) and the single consumer queue (through the asynchronous
 * consumer) under concurrent use.
 */
public class ConcurrentStructuresTest {

	/** Runs the job on the given number of threads at once. */
	static void runConcurrently(int threads, java.util.function.IntConsumer job) throws InterruptedException {
		// Released only after every thread has started, so the jobs begin together and contend.
		final CountDownLatch start = new CountDownLatch(1);
		final List<Thread> all = new ArrayList<>();
		final List<Throwable> errors = new ArrayList<>();
		for (int t = 0; t < threads; t++) {
			final int id = t;
			final Thread thread = new Thread(() -> {
				try {
					start.await();
					job.accept(id);
				} catch (Throwable e) {
					synchronized (errors) {
						errors.add(e);
					}
				}
			});
			all.add(thread);
			thread.start();
		}
		start.countDown();
		for (Thread thread : all) {
			thread.join();
		}
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void testTimerAcrossThreads() throws Exception {
		final Timer timer = new Timer(null);
		runConcurrently(4, id -> {
			for (int i = 0; i < 2000; i++) {
				timer.start();
				timer.stop();
			}
		});
		// 4 threads times 2000 start and stop pairs gives 8000.
		assertEquals(8000, timer.getCount());
		assertFalse(timer.isRunning());
		assertTrue(timer.getParallelism() >= 1);
		// Once starts and stops are balanced, one more stop is refused.
		try {
			timer.stop();
			fail("More stops than starts");
		} catch (IllegalStateException e) {
			// expected
		}
	}

	static class Node extends ConcurrentStack.ANode<Node> {
		final int value;

		Node(int value) {
			this.value = value;
		}
	}

	@Test
	public void testStackGivesBackEachNodeOnce() throws Exception {
		final ConcurrentStack<Node> stack = new ConcurrentStack<>();
		// push returns the stack size after the push.
		assertEquals(1, stack.push(new Node(1)));
		assertEquals(2, stack.push(new Node(2)));
		assertEquals(2, stack.pop().value);
		assertEquals(1, stack.pop().value);
		assertNull(stack.pop());
		assertTrue(stack.isEmpty());

		final ConcurrentHashMap<Integer, Boolean> popped = new ConcurrentHashMap<>();
		runConcurrently(4, id -> {
			for (int i = 0; i < 10_000; i++) {
				// Each thread pushes one node and then pops one, so at most four nodes are on the
				// stack and the size stays between 1 and 4.
				final int size = stack.push(new Node(id * 10_000 + i));
				assertTrue(size >= 1 && size <= 4);
				// Values id * 10000 + i are distinct across threads, so a non-null previous value
				// would mean one node was popped twice.
				assertNull(popped.put(stack.pop().value, Boolean.TRUE));
			}
		});
		assertEquals(40_000, popped.size());
		assertTrue(stack.isEmpty());
	}

	@Test(timeout = 30000)
	public void testAsyncConsumerProcessesEachItemOnceInOrder() throws Exception {
		final ForkJoinPool pool = new ForkJoinPool(4);
		// The last item index seen per producer; -1 makes 0 the first expected index.
		final int[] last = { -1, -1, -1 };
		final AtomicInteger inside = new AtomicInteger(), processed = new AtomicInteger();
		final CountDownLatch completed = new CountDownLatch(1);
		final AAsyncConsumer<int[]> consumer = new AAsyncConsumer<int[]>() {
			@Override
			protected void forkOrSubmitTask(ForkJoinTask<?> task) {
				pool.execute(task);
			}

			@Override
			protected void process(int[] item) {
				// A single consumer at a time, taking the items of each producer in order
				assertEquals(1, inside.incrementAndGet());
				assertEquals(last[item[0]] + 1, item[1]);
				last[item[0]] = item[1];
				processed.incrementAndGet();
				inside.decrementAndGet();
			}

			@Override
			protected void onCompletion() {
				completed.countDown();
			}

			@Override
			protected void onExceptionalCompletion(Throwable cause) {
				cause.printStackTrace();
			}
		};
		runConcurrently(3, id -> {
			for (int i = 0; i < 20_000; i++) {
				consumer.accept(new int[] { id, i });
			}
		});
		// Called after every producer has been joined; onCompletion then releases the latch.
		consumer.complete();
		assertTrue(completed.await(20, TimeUnit.SECONDS));
		// 3 producers times 20000 items.
		assertEquals(60_000, processed.get());
		pool.shutdown();
	}

}
