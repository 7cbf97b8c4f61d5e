package com.selsaren.multiversion;

/**
 * Procedure function interface for multi-version nodes. Returns true, if the
 * hierarchical predicate application must continue.
 *
 * @param <N> the node type
 */
public interface INodeProcedure<N extends IVersionNode<? extends IVersion, N>> {

	/**
	 * Executes the procedure on the provided node.
	 * @param node the node to apply the procedure on
	 * @return true to continue or false otherwise
	 */
	boolean execute(N node);
}
