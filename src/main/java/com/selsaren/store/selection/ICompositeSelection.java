package com.selsaren.store.selection;

import java.util.List;

/**
 * A composite of multiple {@link ISelection}s.
 *
 */
public interface ICompositeSelection {
	/**
	 * @return the underlying {@link ISelection}s of this {@link ICompositeSelection}.
	 * The iteration order of the result is consistent and it is the one used when providing selection ids for {@link ICompositeSelectionListener} method invoked on this class.
	 */
	public List<ISelection> getSelections();
}
