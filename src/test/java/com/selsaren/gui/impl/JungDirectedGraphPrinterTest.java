package com.selsaren.gui.impl;

import static org.junit.Assert.assertEquals;

import com.selsaren.graph.impl.DirectedMultiGraph;
import com.selsaren.graph.impl.UnmodifiableDirectedMultiGraph;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;

import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * The graph that the printers draw is the one they are given: a vertex for each node, with its key
 * and value, and an arrow for each edge, from its source to its target (headless, no window).
 */
public class JungDirectedGraphPrinterTest {

	@Test
	public void testCopiesTheStoreGraph() {
		final DirectedMultiGraph<String, String, String> stores = new DirectedMultiGraph<>();
		stores.addNode("trade", "t");
		stores.addNode("product", "p");
		// A null value is allowed; the vertex is then the pair (desk, null), found as such below.
		stores.addNode("desk", null);
		stores.addEdge("trade", "product", "toProduct");
		// A second edge between the same nodes does not add an arrow: it joins the first, so trade
		// has two out edges, not three.
		stores.addEdge("trade", "product", "toUnderlying");
		stores.addEdge("trade", "desk", "toDesk");
		final DirectedSparseMultigraph<IPair<String, String>, JungDirectedGraphPrinter.JungEdge<Collection<String>>> jung =
				new JungDirectedGraphPrinter<String, String, Collection<String>>(false).createJungGraph(new UnmodifiableDirectedMultiGraph<>(stores));

		assertEquals(3, jung.getVertexCount());
		assertEquals(2, jung.getOutEdges(new Pair<>("trade", "t")).size());
		final JungDirectedGraphPrinter.JungEdge<Collection<String>> toProduct = jung.findEdge(new Pair<>("trade", "t"), new Pair<>("product", "p"));
		// Edge values of parallel edges are kept in insertion order.
		assertEquals(List.of("toProduct", "toUnderlying"), toProduct.value);
		assertEquals(List.of("toDesk"), jung.findEdge(new Pair<>("trade", "t"), new Pair<>("desk", null)).value);
		// Arrows only go from source to target; product has only incoming ones.
		assertEquals(0, jung.getOutEdges(new Pair<>("product", "p")).size());
	}

}
