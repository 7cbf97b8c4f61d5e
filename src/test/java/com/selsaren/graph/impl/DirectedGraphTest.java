/*
 * Tests the graph structures. These are a multigraph that allows several edges between two nodes,
 * a single-edge graph with key moves and edge filtering, and paths followed by edge name. The
 * tests also cover reachability and cycle search, a read-only view, and a tree with one parent per
 * node. One test builds a store graph through the schema factory and reads its metadata graph
 * through a private static method. Most tests start from a fresh copy of the same four-node graph,
 * so a change made in one test does not carry into another.
 */
package com.selsaren.graph.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.desc.impl.ReferenceDescription;
import com.selsaren.desc.impl.StoreDescriptionBuilder;
import com.selsaren.graph.IDirectedGraph;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.multiversion.impl.EpochManager;
import com.selsaren.multiversion.impl.KeepAllEpochPolicy;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.impl.DatastoreSchemaFactory;
import com.selsaren.store.impl.MultiVersionDatastoreSchema;
import com.selsaren.store.ref.IMultiVersionReference;
import com.syvirel.fwk.impl.Pair;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Rules of the graphs that the store graph, the dictionary dependencies and the query trees rest on.
 */
public class DirectedGraphTest {

	/** Store graph A -> B -> C, A -> C, with D alone */
	protected static DirectedMultiGraph<String, String, String> storeGraph() {
		// Nodes map to their lower-case names; A to C gets two parallel edges, which the
		// multigraph keeps as a list.
		final DirectedMultiGraph<String, String, String> g = new DirectedMultiGraph<>();
		for (final String s : new String[] { "A", "B", "C", "D" }) {
			g.addNode(s, s.toLowerCase());
		}
		g.addEdge("A", "B", "ab");
		g.addEdge("B", "C", "bc");
		g.addEdge("A", "C", "ac1");
		g.addEdge("A", "C", "ac2");
		return g;
	}

	@Test
	public void testEdgesInAndOut() {
		final DirectedMultiGraph<String, String, String> g = storeGraph();
		// getEdge returns the parallel edges in the order they were added.
		assertEquals(Arrays.asList("ac1", "ac2"), g.getEdge("A", "C"));
		assertEquals(new HashSet<>(Arrays.asList("B", "C")), g.getEdgesFrom("A").keySet());
		assertEquals(new HashSet<>(Arrays.asList("A", "B")), g.getEdgesTo("C").keySet());
		assertTrue(g.hasEdge("A", "B"));
		assertFalse(g.hasEdge("B", "A"));
		// getEdges counts node pairs that have edges (A-B, B-C, A-C), while getSingleEdges lists
		// each of the four edges.
		assertEquals(3, g.getEdges().size());
		assertEquals(new HashSet<>(Arrays.asList("ab", "bc", "ac1", "ac2")), new HashSet<>(g.getSingleEdges()));
		// getTo gives the node that the edge list leads to from the start node, and null when the
		// edges do not leave it: ab leaves A, not B.
		assertEquals("C", g.getTo("A", Arrays.asList("ac1", "ac2")));
		assertNull(g.getTo("B", Collections.singletonList("ab")));

		// Removing a node removes its edges on both sides
		g.remove("B");
		assertFalse(g.getEdgesFrom("A").containsKey("B"));
		assertEquals(Collections.singleton("A"), g.getEdgesTo("C").keySet());
		// Removing the pair A to C drops both parallel edges at once, leaving no edge at all.
		g.removeEdge("A", "C");
		assertTrue(g.getEdges().isEmpty());

		try {
			g.addEdge("unknown", "A", "x");
			fail("An edge needs its source node in the graph");
		} catch (IllegalArgumentException expected) {
		}
	}

	/** The schema adds each store's references right after the store, before the stores they target */
	@Test
	@SuppressWarnings("unchecked")
	public void testEdgeBeforeItsTarget() throws Exception {
		final DirectedMultiGraph<String, String, String> g = new DirectedMultiGraph<>();
		g.addNode("A", "a");
		// An edge to B is accepted before B is a node, unlike an edge from an unknown source; once
		// B is added, its incoming edges show A.
		g.addEdge("A", "B", "ab");
		g.addNode("B", "b");
		assertEquals(Collections.singleton("A"), g.getEdgesTo("B").keySet());

		// Trade -> Product -> Price, described in that order, their store graph built by the factory
		final List<IStoreDescription> stores = Arrays.asList(
				new StoreDescriptionBuilder().withStoreName("Trade").withField("id", "int").asKeyField().withField("product", "string").build(),
				new StoreDescriptionBuilder().withStoreName("Product").withField("name", "string").asKeyField().withField("label", "string").build(),
				new StoreDescriptionBuilder().withStoreName("Price").withField("label", "string").asKeyField().build());
		final List<IReferenceDescription> references = Arrays.asList(
				new ReferenceDescription("Trade", "Product", "toProduct", Collections.singletonList(new Pair<>("product", "name"))),
				new ReferenceDescription("Product", "Price", "toPrice", Collections.singletonList(new Pair<>("label", "label"))));
		final List<Object> storeGraph = new ArrayList<>();
		// The factory is subclassed to capture the store graph it builds and to return no schema,
		// so the graph can be inspected without a real schema.
		new DatastoreSchemaFactory(new DatastoreSchemaDescription(stores, references), new EpochManager(new KeepAllEpochPolicy())) {
			@Override
			protected IMultiVersionDatastoreSchema createDatastoreSchema(DirectedMultiGraph<String, IMultiVersionStore, IMultiVersionReference> graph) {
				storeGraph.add(graph);
				return null;
			}
		}.createDatastoreSchema();
		// createMetadataGraph is private and static, so it is reached by reflection and invoked
		// with a null receiver.
		final Method createMetadataGraph = MultiVersionDatastoreSchema.class.getDeclaredMethod("createMetadataGraph", IDirectedMultiGraph.class);
		createMetadataGraph.setAccessible(true);
		final IDirectedMultiGraph<String, Object, Object> metadata = (IDirectedMultiGraph<String, Object, Object>) createMetadataGraph.invoke(null, storeGraph.get(0));
		// The metadata graph keeps one edge per reference, from the referencing store to the
		// referenced one.
		assertEquals(Collections.singleton("Product"), metadata.getEdgesFrom("Trade").keySet());
		assertEquals(Collections.singleton("Price"), metadata.getEdgesFrom("Product").keySet());
	}

	@Test
	public void testReachersAndReached() {
		final DirectedMultiGraph<String, String, String> g = storeGraph();
		// Writing C locks C and every store referencing it
		assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), g.getReachers(Collections.singleton("C")));
		assertEquals(new HashSet<>(Arrays.asList("B", "C")), g.getReached(Collections.singleton("B")));
		// An isolated node reaches only itself.
		assertEquals(Collections.singleton("D"), g.getReached(Collections.singleton("D")));
	}

	@Test
	public void testCycles() {
		final DirectedMultiGraph<String, String, String> g = storeGraph();
		assertTrue(g.isAcyclic());
		assertTrue(g.getCycles().isEmpty());
		// The edge C to A closes the cycle A, B, C.
		g.addEdge("C", "A", "ca");
		assertFalse(g.isAcyclic());
		final List<List<String>> cycles = g.getCycles();
		// Checked with contains rather than equals, since A to C and back to A is a second cycle.
		assertTrue(cycles.toString(), cycles.contains(Arrays.asList("A", "B", "C")));
		g.removeEdge("C", "A");
		// With C to A removed, the self-loop on D is the only cycle, and it comes out as the
		// single-node list [D].
		g.addEdge("D", "D", "self");
		assertEquals(Collections.singletonList(Collections.singletonList("D")), g.getCycles());
	}

	@Test
	public void testMoveKeyAndFilterEdges() {
		final DirectedGraph<String, Integer, String> g = new DirectedGraph<>();
		g.addNode("x", 1);
		g.addNode("y", 2);
		g.addNode("z", 3);
		g.setEdge("x", "y", "SUB");
		g.setEdge("y", "x", "SUPER");
		g.setEdge("y", "z", "SAME");
		// setEdge returns the edge that was there before, here the same SUB.
		assertEquals("SUB", g.setEdge("x", "y", "SUB"));

		// moveKey keeps the node's value and both its outgoing and incoming edges under the new
		// key.
		g.moveKey("y", "y2");
		assertFalse(g.containsKey("y"));
		assertEquals(Integer.valueOf(2), g.get("y2"));
		assertEquals("SUB", g.getEdge("x", "y2"));
		assertEquals("SUPER", g.getEdge("y2", "x"));
		assertEquals("SAME", g.getEdge("y2", "z"));
		assertTrue(g.getEdgesTo("z").containsKey("y2"));
		try {
			// Moving onto a key that is already taken is refused.
			g.moveKey("x", "z");
			fail("The new key is taken");
		} catch (IllegalArgumentException expected) {
		}

		// filterEdges keeps every node but only the edges that pass the predicate, and leaves g
		// with its three edges.
		final IDirectedGraph<String, Integer, String> sub = g.filterEdges(r -> r.equals("SUB"));
		assertEquals(g.keySet(), sub.keySet());
		assertEquals(Collections.singletonList("SUB"), sub.getEdges());
		assertEquals(3, g.getEdges().size());
	}

	@Test
	public void testPathsOfReferences() {
		final DirectedMultiGraph<String, String, String> g = storeGraph();
		// getKey follows the named edges from the start node and returns the node where they end:
		// ab then bc leads from A to C, and an empty path stays at A.
		assertEquals("C", GraphUtils.getKey("A", Arrays.asList("ab", "bc"), g, "reference", "store"));
		assertEquals("C", GraphUtils.getKey("A", Collections.singletonList("ac2"), g, "reference", "store"));
		assertEquals("A", GraphUtils.getKey("A", Collections.<String> emptyList(), g, "reference", "store"));
		// Z is not a node, and bc does not leave A, so both are refused.
		for (final String[] bad : new String[][] { { "Z", "ab" }, { "A", "bc" } }) {
			try {
				GraphUtils.getKey(bad[0], Collections.singletonList(bad[1]), g, "reference", "store");
				fail("Unknown store or reference: " + Arrays.toString(bad));
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void testUnmodifiableView() {
		final DirectedMultiGraph<String, String, String> g = storeGraph();
		// The view reads through to g: an edge added to g afterwards shows in the view.
		final IDirectedMultiGraph<String, String, String> view = new UnmodifiableDirectedMultiGraph<>(g);
		g.addEdge("D", "A", "da");
		assertEquals(Collections.singletonList("da"), view.getEdge("D", "A"));
		assertEquals(g.keySet(), view.keySet());
		// Changes made through the view itself, through the lists, maps and key sets it returns,
		// and through its entries must all be refused.
		final Runnable[] changes = {
				() -> view.put("E", "e"),
				() -> view.remove("A"),
				() -> view.addEdge("A", "D", "ad"),
				() -> view.removeEdge("A", "B"),
				() -> view.moveKey("A", "E"),
				() -> view.getEdge("A", "C").add("ac3"),
				() -> view.getEdgesFrom("A").get("B").clear(),
				() -> view.keySet().remove("A"),
				() -> view.entrySet().iterator().next().setValue("z") };
		for (final Runnable change : changes) {
			try {
				change.run();
				fail("The view must refuse changes");
			} catch (UnsupportedOperationException expected) {
			}
		}
		// None of the refused changes reached g: both A to C edges remain, and the four original
		// edges plus da make five.
		assertEquals(Arrays.asList("ac1", "ac2"), g.getEdge("A", "C"));
		assertEquals(5, g.getSingleEdges().size());
	}

	@Test
	public void testTree() {
		// Root 0, with 1 and 2 under it and 3 under 1; each child comes with its value and the
		// edge from its parent.
		final Tree<Integer, String, String> t = new Tree<>(0, "root");
		t.addChild(0, 1, "a", "r1");
		t.addChild(0, 2, "b", "r2");
		t.addChild(1, 3, "c", "r3");
		assertEquals(Integer.valueOf(0), t.getRoot());
		assertNull(t.getParent(0));
		assertEquals(Integer.valueOf(1), t.getParent(3));
		// Children come back in the order they were added.
		assertEquals(Arrays.asList(1, 2), Arrays.asList(t.getChildren(0).toArray()));
		assertTrue(t.getChildren(3).isEmpty());
		assertEquals(Integer.valueOf(2), t.getTo(0, "r2"));
		// r3 is an edge from 1, not from 0, so following it from the root gives null.
		assertNull(t.getTo(0, "r3"));
		assertEquals("r3", t.getEdge(1, 3));
		try {
			// 3 already has parent 1, so a second parent is refused and the first one is kept.
			t.addChild(2, 3, "d", "r4");
			fail("A node has one parent");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(Integer.valueOf(1), t.getParent(3));
	}

}
