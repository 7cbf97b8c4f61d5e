/*
 * Tests the visit organizer on a small DAG. A DIRECT visit puts each node before the nodes its
 * edges lead to, and an INDIRECT visit reverses that. A depth-first visit orders siblings with a
 * comparator, while a visitor failure or a cycle ends the visit with a VisitException. The
 * Recorder visitor records keys in visit order and fails on one chosen key. The last test checks
 * that concurrent putIfAbsent calls on the concurrent graph leave all callers with one value, and
 * that a conditional remove drops the node's edges.
 */
package com.selsaren.graph.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.IDirectedGraphVisitor.VisitDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Visit orders of the {@link DirectedGraphVisitOrganizer}, and the concurrent graph that the stop watch
 * visits.
 */
public class DirectedGraphVisitOrganizerTest {

	/** Visitor recording the visited keys */
	protected static class Recorder<K, V, E> implements IDirectedGraphVisitor<K, V, E> {

		/** Visited keys, in order */
		protected final List<K> visited = new ArrayList<>();

		/** Key whose visit fails */
		protected final K failing;

		protected Recorder(K failing) {
			this.failing = failing;
		}

		@Override
		public boolean supportsParallelExecution() {
			// Declines parallel execution, so visits come one at a time and the plain list records
			// a single order.
			return false;
		}

		@Override
		public void visit(K key, V value) throws VisitException {
			// With a null failing key, equals is never true, so the recorder never fails.
			if (key.equals(this.failing)) {
				throw new VisitException("failed on " + key);
			}
			// A failing key is not recorded, so the list shows only completed visits.
			this.visited.add(key);
		}
	}

	/** DAG: owner -> target; Base -> Mid -> Leaf, Base -> Leaf, Other -> Leaf */
	protected static DirectedGraph<String, String, String> dag() {
		// Nodes are added in an order that is not a valid visit order, so the expected orders can
		// only come from the edges.
		final DirectedGraph<String, String, String> g = new DirectedGraph<>();
		for (final String s : new String[] { "Leaf", "Base", "Other", "Mid" }) {
			g.addNode(s, s);
		}
		g.setEdge("Base", "Mid", "r1");
		g.setEdge("Mid", "Leaf", "r2");
		g.setEdge("Base", "Leaf", "r3");
		g.setEdge("Other", "Leaf", "r4");
		return g;
	}

	protected static <K> void assertBefore(List<K> order, K first, K then) {
		// Also requires first to be present; a missing then gives index -1 and fails the check.
		assertTrue(order.toString(), order.indexOf(first) >= 0 && order.indexOf(first) < order.indexOf(then));
	}

	@Test
	public void testDirectAndIndirectOrderOnDag() throws VisitException {
		final DirectedGraph<String, String, String> g = dag();
		final DirectedGraphVisitOrganizer<String, String, String> organizer = new DirectedGraphVisitOrganizer<>();

		final Recorder<String, String, String> direct = new Recorder<>(null);
		organizer.accept(g, direct, VisitDirection.DIRECT);
		// All four nodes appear once; the checks below cover each edge except Base to Leaf, which
		// follows from Base before Mid before Leaf.
		assertEquals(4, direct.visited.size());
		assertBefore(direct.visited, "Base", "Mid");
		assertBefore(direct.visited, "Mid", "Leaf");
		assertBefore(direct.visited, "Other", "Leaf");

		// Referenced stores first
		final Recorder<String, String, String> indirect = new Recorder<>(null);
		organizer.accept(g, indirect, VisitDirection.INDIRECT);
		assertEquals(4, indirect.visited.size());
		assertBefore(indirect.visited, "Leaf", "Mid");
		assertBefore(indirect.visited, "Mid", "Base");
		assertBefore(indirect.visited, "Leaf", "Other");
	}

	@Test
	public void testCycleAndFailingVisit() {
		final DirectedGraph<String, String, String> g = dag();
		final DirectedGraphVisitOrganizer<String, String, String> organizer = new DirectedGraphVisitOrganizer<>();

		final Recorder<String, String, String> failing = new Recorder<>("Mid");
		try {
			organizer.accept(g, failing, VisitDirection.DIRECT);
			fail("The visitor failure must stop the visit");
		} catch (VisitException expected) {
			// Base has no incoming edge and comes before Mid, so it was visited; Leaf comes after
			// Mid and never was.
			assertTrue(failing.visited.contains("Base"));
			assertTrue(!failing.visited.contains("Leaf"));
		}

		// Leaf back to Base closes the cycle Base, Mid, Leaf.
		g.setEdge("Leaf", "Base", "back");
		for (final VisitDirection direction : VisitDirection.values()) {
			final Recorder<String, String, String> recorder = new Recorder<>(null);
			try {
				organizer.accept(g, recorder, direction);
				fail("A cycle has no visit order");
			} catch (VisitException expected) {
				assertTrue("Nothing is visited before the cycle is found", recorder.visited.isEmpty());
			}
		}
	}

	@Test
	public void testDepthFirst() throws VisitException {
		// Tree of timers, visited parent first, children in name order
		final Tree<String, String, String> t = new Tree<>("root", "");
		t.addChild("root", "b", "", "");
		t.addChild("root", "a", "", "");
		t.addChild("b", "b2", "", "");
		t.addChild("b", "b1", "", "");
		t.addChild("a", "a1", "", "");
		final DirectedGraphVisitOrganizer<String, String, String> organizer = new DirectedGraphVisitOrganizer<>();
		final Recorder<String, String, String> direct = new Recorder<>(null);
		// Siblings are sorted by the comparator: natural order puts a before b and b1 before b2,
		// though they were added the other way round.
		organizer.acceptDepthFirst(t, direct, VisitDirection.DIRECT, Comparator.naturalOrder());
		assertEquals(Arrays.asList("root", "a", "a1", "b", "b1", "b2"), direct.visited);

		final Recorder<String, String, String> reversed = new Recorder<>(null);
		// Reverse order flips the siblings at every level, but each parent still comes before its
		// children.
		organizer.acceptDepthFirst(t, reversed, VisitDirection.DIRECT, Comparator.<String> reverseOrder());
		assertEquals(Arrays.asList("root", "b", "b2", "b1", "a", "a1"), reversed.visited);

		// From the leaves up; each node once, including a cycle with no start
		final IDirectedGraph<String, String, String> g = dag();
		// X and Y form a cycle that no other node leads into or out of.
		g.put("X", "X");
		g.put("Y", "Y");
		g.setEdge("X", "Y", "xy");
		g.setEdge("Y", "X", "yx");
		final Recorder<String, String, String> indirect = new Recorder<>(null);
		organizer.acceptDepthFirst(g, indirect, VisitDirection.INDIRECT, Comparator.naturalOrder());
		// Leaf has no outgoing edge and comes first, then Base, Mid and Other in name order, then
		// X and Y, whose cycle has no such starting node, also in name order; each node appears
		// once.
		assertEquals(Arrays.asList("Leaf", "Base", "Mid", "Other", "X", "Y"), indirect.visited);
	}

	@Test
	public void testConcurrentGraph() throws InterruptedException {
		final ConcurrentDirectedGraph<String, Object, Boolean> g = new ConcurrentDirectedGraph<>();
		final ConcurrentHashMap<Object, Boolean> winners = new ConcurrentHashMap<>();
		final ExecutorService pool = Executors.newFixedThreadPool(4);
		// The latch holds all eight tasks until start.countDown, so their putIfAbsent calls race
		// one another.
		final CountDownLatch start = new CountDownLatch(1);
		for (int i = 0; i < 8; ++i) {
			pool.execute(() -> {
				try {
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				final Object mine = new Object();
				// putIfAbsent returns null to the one caller whose value is stored and the stored
				// value to all others, so every caller records the same object.
				final Object kept = g.putIfAbsent("timer", mine);
				winners.put(kept == null ? mine : kept, true);
				g.putIfAbsent("child", new Object());
				// Every task sets the same edge, and it must read back as TRUE.
				g.setEdge("timer", "child", true);
			});
		}
		start.countDown();
		pool.shutdown();
		// Waits for all eight tasks before checking; a timeout fails the test.
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
		assertEquals("All callers share one value", 1, winners.size());
		assertEquals(Boolean.TRUE, g.getEdge("timer", "child"));
		// The conditional remove with the current value succeeds and also drops the edge into
		// child, leaving timer with no outgoing edges.
		assertTrue(g.remove("child", g.get("child")));
		assertNull(g.getEdge("timer", "child"));
		assertTrue(g.getEdgesFrom("timer").isEmpty());
	}

}
