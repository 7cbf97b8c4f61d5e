package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedMultiGraph;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Utilities over graphs.
 */
public class GraphUtils {

	/** Static methods only */
	protected GraphUtils() {}

	/**
	 * Follows a path of single edges from a node: each edge of the path must leave the node that the
	 * previous one reached.
	 *
	 * @param start the key of the node the path starts from
	 * @param path the single edges to follow, in order
	 * @param graph the graph holding the nodes and edges
	 * @param edgeName the name of an edge, for the error messages (e.g. "reference")
	 * @param nodeName the name of a node, for the error messages (e.g. "store")
	 * @return the key of the node that the last edge reaches
	 * @throws IllegalArgumentException if the start node is not in the graph, or if no edge of the path
	 *         leaves the node reached so far
	 */
	public static <K, E> K getKey(K start, List<? extends E> path, IDirectedMultiGraph<K, ?, E> graph, String edgeName, String nodeName) {
		// Checked first so an unknown start gets its own message. An empty path then returns the
		// start itself.
		if (!graph.containsKey(start)) {
			throw new IllegalArgumentException("Unknown " + nodeName + " '" + start + "'.");
		}
		K current = start;
		for (final E edge : path) {
			K next = null;
			// The first target whose collection holds an equal edge wins, in the order of
			// getEdgesFrom. Other targets holding an equal edge are never tried.
			for (final Map.Entry<K, Collection<E>> e : graph.getEdgesFrom(current).entrySet()) {
				if (e.getValue().contains(edge)) {
					next = e.getKey();
					break;
				}
			}
			if (next == null) {
				throw new IllegalArgumentException("No " + edgeName + " '" + edge + "' leaves the " + nodeName + " '" + current + "'.");
			}
			current = next;
		}
		return current;
	}

}
