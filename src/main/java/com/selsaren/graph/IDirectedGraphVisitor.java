package com.selsaren.graph;

import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.VisitException;

/**
 * Visits the nodes of a {@link IDirectedGraph}, in the order that a {@link DirectedGraphVisitOrganizer}
 * gives.
 *
 * @param <K> the type of the node keys
 * @param <V> the type of the node values
 * @param <E> the type of the edge values
 */
public interface IDirectedGraphVisitor<K, V, E> {

	/**
	 * The way edges order the visit.
	 */
	enum VisitDirection {
		/** A node is visited after the nodes whose edges reach it, for example a parent before its children */
		DIRECT,
		/** A node is visited after the nodes that its edges reach, for example the children before their parent */
		INDIRECT
	}

	/**
	 * @return whether nodes that don't depend on each other may be visited at the same time
	 */
	boolean supportsParallelExecution();

	/**
	 * Visits a node.
	 *
	 * @param key the key of the node
	 * @param value the value of the node
	 * @throws VisitException if the visit fails, which stops the whole visit
	 */
	void visit(K key, V value) throws VisitException;

}
