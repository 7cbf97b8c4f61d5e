package com.selsaren.store.selection;

/**
 * An {@link ICompositeSelection} that must be favored by composite selection listeners.
 *
 *
 */
public interface IFavoredCompositeSelection extends ICompositeSelection {

}
