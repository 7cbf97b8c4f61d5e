package com.selsaren.gui.impl;

import com.selsaren.graph.IDirectedGraph;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import edu.uci.ics.jung.algorithms.layout.FRLayout;
import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.RenderContext;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;

import java.awt.Dimension;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Shows a {@link IDirectedGraph} in a window, drawn with JUNG: a vertex for each node, labelled with its
 * key, and an arrow for each edge, labelled with its value.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public class JungDirectedGraphPrinter<K, V, E> {

	/** Size of the drawing */
	protected static final Dimension SIZE = new Dimension(900, 700);

	/** Whether closing the window ends the program */
	protected final boolean exitOnClose;

	/** Label of each edge, from its value */
	protected Function<E, String> edgeLabelTransformer = String::valueOf;

	/** Fill colour of each vertex, from its key and value; <code>null</code> for the default one */
	protected Function<IPair<K, V>, Paint> vertexFillPaintTransformer;

	/**
	 * @param exitOnClose whether closing the window ends the program, or only closes the window
	 */
	public JungDirectedGraphPrinter(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}

	/**
	 * @param edgeLabelTransformer gives the label of each edge, from its value
	 */
	public void setEdgeLabelTransformer(Function<E, String> edgeLabelTransformer) {
		this.edgeLabelTransformer = edgeLabelTransformer;
	}

	/**
	 * @param vertexFillPaintTransformer gives the fill colour of each vertex, from its key and value
	 */
	public void setVertexFillPaintTransformer(Function<IPair<K, V>, Paint> vertexFillPaintTransformer) {
		this.vertexFillPaintTransformer = vertexFillPaintTransformer;
	}

	/**
	 * Edge of the JUNG graph: JUNG needs a distinct object for each edge, while several edges of a
	 * graph can hold the same value.
	 *
	 * @param <E> the type of the edge value
	 */
	protected static class JungEdge<E> {

		/** The value of the edge */
		protected final E value;

		/**
		 * @param value the value of the edge
		 */
		protected JungEdge(E value) {
			this.value = value;
		}
	}

	/**
	 * Copies a graph into a JUNG graph, whose vertices are the (key, value) pairs of the nodes.
	 *
	 * @param graph the graph to copy
	 * @return the JUNG graph
	 */
	protected DirectedSparseMultigraph<IPair<K, V>, JungEdge<E>> createJungGraph(IDirectedGraph<K, V, E> graph) {
		final DirectedSparseMultigraph<IPair<K, V>, JungEdge<E>> result = new DirectedSparseMultigraph<>();
		// Vertices by key, so both ends of an edge reuse the pair made for their node instead of
		// new ones.
		final Map<K, IPair<K, V>> vertices = new HashMap<>();
		for (final Map.Entry<K, V> node : graph.entrySet()) {
			final IPair<K, V> vertex = new Pair<>(node.getKey(), node.getValue());
			vertices.put(node.getKey(), vertex);
			result.addVertex(vertex);
		}
		for (final K from : graph.keySet()) {
			for (final Map.Entry<K, E> edge : graph.getEdgesFrom(from).entrySet()) {
				// A new JungEdge per edge. JungEdge keeps identity equals, so equal edge values
				// still make distinct edges.
				result.addEdge(new JungEdge<>(edge.getValue()), vertices.get(from), vertices.get(edge.getKey()), EdgeType.DIRECTED);
			}
		}
		return result;
	}

	/**
	 * Opens a window that shows the graph as it is now.
	 *
	 * @param title the title of the window
	 * @param graph the graph to show
	 */
	public void print(String title, IDirectedGraph<K, V, E> graph) {
		// Copied in the calling thread, so nodes and edges added or removed after this call do not
		// show.
		final DirectedSparseMultigraph<IPair<K, V>, JungEdge<E>> jungGraph = createJungGraph(graph);
		// Swing components are built on the event dispatch thread, so print returns before the
		// window opens.
		SwingUtilities.invokeLater(() -> {
			final VisualizationViewer<IPair<K, V>, JungEdge<E>> viewer = new VisualizationViewer<>(new FRLayout<>(jungGraph, SIZE), SIZE);
			final RenderContext<IPair<K, V>, JungEdge<E>> context = viewer.getRenderContext();
			context.setVertexLabelTransformer(vertex -> String.valueOf(vertex.getLeft()));
			// The field is read at each draw, so a later setEdgeLabelTransformer relabels windows
			// already open.
			context.setEdgeLabelTransformer(edge -> this.edgeLabelTransformer.apply(edge.value));
			// Checked once, when the window is built. Without a transformer JUNG's default fill
			// stays.
			if (this.vertexFillPaintTransformer != null) {
				context.setVertexFillPaintTransformer(vertex -> this.vertexFillPaintTransformer.apply(vertex));
			}
			// Drag to move the view, wheel to zoom
			viewer.setGraphMouse(new DefaultModalGraphMouse<IPair<K, V>, JungEdge<E>>());

			final JFrame frame = new JFrame(title);
			// With EXIT_ON_CLOSE, closing any window of this printer ends the whole JVM.
			frame.setDefaultCloseOperation(this.exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
			frame.getContentPane().add(new GraphZoomScrollPane(viewer));
			frame.pack();
			frame.setVisible(true);
		});
	}

}
