package com.selsaren.store.ref;

import gnu.trove.map.TIntObjectMap;

import java.util.List;

/**
 * Holds the incoming references of a store partition.
 */
public interface IIncomingReferenceHolder {

	/**
	 * Get the list of all {@link IConcreteReference} hold in this {@link IIncomingReferenceHolder}
	 * @return A list of {@link IConcreteReference}
	 */
	public List<IMultiVersionConcreteReference> getConcreteReferences();
	
	/**
	 * Adds or replaces the given incoming concrete reference
	 * @param incomingHolder The incoming {@link IConcreteReference} to add
	 */
	public void addOrReplace(final IMultiVersionConcreteReference incomingHolder);
	
	/**
	 * Returns all known references for this holder
	 * @return a List of IMultiVersionReference whom target is the store owning this {@link IConcreteReference}
	 */
	public List<IMultiVersionReference> getReferences();
	
	/**
	 * Returns all known concrete references associated with a given reference for this holder
	 * @param reference the reference we want the {@link IConcreteReference} for
	 * @return a TIntObjectMap of concrete references for the given reference
	 */
	public TIntObjectMap<IMultiVersionConcreteReference> getConcreteReferences(final IMultiVersionReference reference);

	/**
	 * replace a given concrete reference by a new version
	 * @param reference The new version of the concrete reference
	 */
	public void replace(IMultiVersionConcreteReference reference);

	/**
	 * Removes given concrete reference
	 * @param reference The concrete reference to remove
	 * @return whether the concrete reference was removed
	 */
	public boolean remove(IMultiVersionConcreteReference reference);
	
}
