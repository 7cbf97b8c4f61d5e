package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ISelection;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link ICompositeSelection}: a fixed list of {@link ISelection}s,
 * the index of each one being its selection id.
 */
public class CompositeSelection implements ICompositeSelection {

	/** The underlying selections, in selection id order */
	protected final List<ISelection> selections;

	/**
	 * Constructor.
	 *
	 * @param selections the underlying selections, in selection id order
	 */
	public CompositeSelection(ISelection... selections) {
		// Arrays.asList is backed by the given array without copying, so later changes to that
		// array show in this list. A list position is a selection id, so the argument order
		// matters.
		this.selections = Collections.unmodifiableList(Arrays.asList(selections));
	}

	@Override
	public List<ISelection> getSelections() {
		return this.selections;
	}

	@Override
	public String toString() {
		return "CompositeSelection " + this.selections;
	}

}
