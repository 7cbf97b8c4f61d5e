package com.selsaren.store.selection;

/**
 * An {@link ISelectionListener} which can be cleared.
 * 
 *
 */
public interface IClearableSelectionListener extends ISelectionListener{

	/**
	 * @return {@code true} if it is a clearable listener, {@code false} otherwise.
	 */
	public boolean isClearable();
	
	/**
	 * Clears the current {@link IClearableSelectionListener}
	 */
	public void cleared();
}
