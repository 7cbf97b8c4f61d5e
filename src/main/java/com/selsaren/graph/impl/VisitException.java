package com.selsaren.graph.impl;

import com.selsaren.graph.IDirectedGraphVisitor;

/**
 * Thrown when the visit of a graph fails: by a {@link IDirectedGraphVisitor}, or by the
 * {@link DirectedGraphVisitOrganizer} when the graph has no order to visit it in.
 */
public class VisitException extends Exception {

	/** Serialization id */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public VisitException(String message) {
		// Only a message is kept, with no cause.
		super(message);
	}

}
