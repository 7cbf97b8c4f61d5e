package com.selsaren.concurrent.cancellable.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * {@link CancellableCountedCompleter} that, besides its completer, signals its completion to
 * several parent tasks: each parent counts one pending unit per such child, so it completes
 * only after all of them.
 *
 * @param <T> the type of the result
 */
public abstract class MultiCancellableCountedCompleter<T> extends CancellableCountedCompleter<T> {

	private static final long serialVersionUID = 1L;

	/** The tasks to signal once this one is complete */
	protected final List<CancellableCountedCompleter<?>> parents = new ArrayList<>();

	/**
	 * Constructor
	 *
	 * @param completer the completer of this task, null for a root task
	 */
	public MultiCancellableCountedCompleter(CancellableCountedCompleter<?> completer) {
		super(completer);
	}

	/**
	 * Adds a task to signal (with {@link #tryComplete()}) once this one is complete. To call before
	 * this task runs; the caller raises the pending count of the parent.
	 *
	 * @param parent the task waiting for this one
	 */
	public void addParent(CancellableCountedCompleter<?> parent) {
		// The list is not synchronized, so parents are added before the task runs. The caller
		// raises each parent's pending count by one per such child.
		this.parents.add(parent);
	}

	/**
	 * @return the tasks signalled once this one is complete
	 */
	public List<CancellableCountedCompleter<?>> getParents() {
		// Returns the live list, not a copy.
		return this.parents;
	}

	/**
	 * Completes this task, then signals each parent, also after a failure, so that none is left
	 * waiting (a parent of a failed task fails with the interruption of the tree).
	 */
	@Override
	public void onCompletion(CountedCompleter<?> caller) {
		// This task's own completion work runs before its parents are signalled. Each tryComplete
		// takes one pending unit off a parent, which completes once its count reaches zero.
		super.onCompletion(caller);
		for (CancellableCountedCompleter<?> parent : this.parents) {
			parent.tryComplete();
		}
	}

}
