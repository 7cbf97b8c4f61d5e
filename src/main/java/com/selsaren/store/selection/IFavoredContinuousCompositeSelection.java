package com.selsaren.store.selection;

/**
 * A {@link IContinuousCompositeSelection} that must be favored by composite continuous selection.
 *
 *
 */
public interface IFavoredContinuousCompositeSelection extends IContinuousCompositeSelection{

}
