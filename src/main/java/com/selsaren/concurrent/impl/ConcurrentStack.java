package com.selsaren.concurrent.impl;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stack of nodes that carry their own link, so pushing is lock-free and allocates nothing. A node must
 * be pushed only once at a time.
 *
 * @param <N> the type of the nodes
 */
public class ConcurrentStack<N extends ConcurrentStack.ANode<N>> {

	/** The top of the stack, null when empty */
	protected final AtomicReference<N> head = new AtomicReference<>();

	/**
	 * Pushes a node on top of the stack.
	 *
	 * @param node the node to push
	 * @return the size of the stack right after this push
	 */
	public int push(N node) {
		N top;
		do {
			top = this.head.get();
			// The link and size are recomputed on every retry, since the top may have changed
			// after a failed compareAndSet.
			node.next = top;
			node.size = top == null ? 1 : top.size + 1;
		} while (!this.head.compareAndSet(top, node));
		return node.size;
	}

	/**
	 * Removes the node on top of the stack.
	 *
	 * @return the removed node, null if the stack is empty
	 */
	public synchronized N pop() {
		N top;
		do {
			top = this.head.get();
			if (top == null) {
				return null;
			}
		} while (!this.head.compareAndSet(top, top.next));
		// Cleared so the popped node neither keeps the rest of the stack reachable nor carries a
		// stale link when pushed again. The nodes left keep correct sizes, with the new top
		// holding the current size.
		top.next = null;
		return top;
	}

	/**
	 * @return true if the stack holds no node
	 */
	public boolean isEmpty() {
		return this.head.get() == null;
	}

	/**
	 * Base of the nodes of a {@link ConcurrentStack}.
	 *
	 * @param <N> the type of the nodes
	 */
	public abstract static class ANode<N extends ANode<N>> {

		/** The node below this one in the stack */
		protected N next;

		/** The size of the stack when this node was on top */
		protected int size;

	}

}
