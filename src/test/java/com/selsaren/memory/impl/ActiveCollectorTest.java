package com.selsaren.memory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Tests that the {@link ActiveCollector} runs the releases handed to it, and only once the readers
 * that may still see the released resources are gone.
 */
public class ActiveCollectorTest {

	@Test
	public void testReleaseWaitsForOlderFencesOnly() {
		final ActiveCollector collector = new ActiveCollector();
		final AtomicInteger released = new AtomicInteger();

		collector.register(released::incrementAndGet);
		// With no fence held, register runs the release during the call.
		assertEquals("no reader: released at once", 1, released.get());

		final Object older = collector.acquireFence();
		collector.register(released::incrementAndGet);
		final Object newer = collector.acquireFence();
		// Only older was acquired before the register call, and it alone holds the release.
		assertEquals("an older reader holds it back", 1, released.get());

		collector.releaseFence(older);
		// Releasing older runs the release although newer is still held, since newer came after
		// it.
		assertEquals("a reader that came after the discard does not hold it back", 2, released.get());
		collector.releaseFence(newer);
		assertEquals(2, released.get());
	}

	@Test
	public void testFastFencesNestOnTheThread() {
		final AtomicInteger released = new AtomicInteger();
		final Object outer = ActiveCollector.acquireFastFence();
		assertNotNull(outer);
		final Object inner = ActiveCollector.acquireFastFence();
		// A nested fast fence on the same thread returns null; releasing that null must be
		// accepted and change nothing.
		assertNull("the outer fence already protects the thread", inner);

		// INSTANCE is shared with every other test in the JVM, so only this thread's nesting is
		// asserted.
		ActiveCollector.INSTANCE.register(released::incrementAndGet);
		ActiveCollector.releaseFastFence(inner);
		assertEquals("the outer fence still holds the release back", 0, released.get());
		// Once it is released, other threads of the JVM (workers of other tests) may still hold
		// older fences, so only the nesting is checked here.
		ActiveCollector.releaseFastFence(outer);
		final Object again = ActiveCollector.acquireFastFence();
		assertNotNull("the thread may fence again", again);
		ActiveCollector.releaseFastFence(again);
	}

	@Test
	public void testMergeRunsAllInOrder() {
		final List<String> runs = new ArrayList<>();
		final Runnable a = () -> runs.add("a");
		final Runnable b = () -> runs.add("b");

		// EMPTY_CLEANER adds nothing; the others run in the order given.
		ActiveCollector.merge(a, ActiveCollector.EMPTY_CLEANER, b).run();
		ActiveCollector.merge(Arrays.asList(b, a)).run();
		assertEquals(Arrays.asList("a", "b", "b", "a"), runs);
		// Merging one release with EMPTY_CLEANER gives back that release itself, not a wrapper.
		assertSame(a, ActiveCollector.merge(ActiveCollector.EMPTY_CLEANER, a));
		// An empty list merges to EMPTY_CLEANER.
		assertSame(ActiveCollector.EMPTY_CLEANER, ActiveCollector.merge(new ArrayList<Runnable>()));
	}

	@Test
	public void testDroppedFenceStopsHoldingBack() throws InterruptedException {
		final ActiveCollector collector = new ActiveCollector();
		final AtomicInteger released = new AtomicInteger();
		// A reader that never releases its fence, such as a forgotten record reader
		collector.acquireFence();
		collector.register(released::incrementAndGet);
		assertEquals(0, released.get());

		// System.gc is only a request, so this retries up to 50 times with 10 ms pauses. Each
		// round also acquires and releases a fence, giving the collector a call in which the
		// release can run.
		for (int i = 0; i < 50 && released.get() == 0; i++) {
			System.gc();
			Thread.sleep(10);
			collector.releaseFence(collector.acquireFence());
		}
		// Exactly once: the release must not run again on later rounds.
		assertTrue("released once the dropped fence is garbage collected", released.get() == 1);
	}

}
