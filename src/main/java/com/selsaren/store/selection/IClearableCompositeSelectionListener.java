package com.selsaren.store.selection;

/**
 * An {@link ICompositeSelectionListener} which can be cleared.
 *
 * A clearable selection listener can be "cleared" to indicate that it should "put itself" in an empty state.
 *
 */
public interface IClearableCompositeSelectionListener extends ICompositeSelectionListener {

	/**
	 * @return {@code true} if it is a clearable listener, {@code false} otherwise.
	 */
	public boolean isClearable();

	/**
	 * Clears the current {@link ICompositeSelectionListener} for the given selection.
	 *
	 * @param selectionId the id of the cleared selection
	 */
	public void cleared(int selectionId);
}
