/*
 * Keeps the incoming concrete references in three structures that must stay in step: a flat list
 * of every concrete reference, a duplicate-free list of their references, and, per reference, a
 * map from owner partition id to its concrete reference. addOrReplace and replace keep one
 * concrete reference per (reference, owner partition id) pair by dropping the previous entry from
 * the flat list before storing the new one. Only the mutators are synchronized; the getters return
 * read-only wrappers over the live structures.
 */
package com.selsaren.store.ref.impl;

import com.selsaren.store.ref.IIncomingReferenceHolder;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IMultiVersionReference;
import com.selsaren.trove.impl.QIntObjectMap;

import gnu.trove.impl.unmodifiable.TUnmodifiableIntObjectMap;
import gnu.trove.map.TIntObjectMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the incoming concrete references, grouped by reference and indexed by owner partition id.
 */
public class IncomingReferenceHolder implements IIncomingReferenceHolder {

	/**
	 * List of concrete references. This list is the owner of all of them.
	 */
	protected final List<IMultiVersionConcreteReference> concreteRefs;
	/**
	 * List of (non-concrete) references that are associated with the concrete references above.
	 */
	protected final List<IMultiVersionReference> references;

	/**
	 * List of concrete references groups, indexed by their references.
	 */
	protected final Map<IMultiVersionReference, TIntObjectMap<IMultiVersionConcreteReference>> groupedCRefs;

	/**
	 * Linked lists make each removal by object a linear scan, as done by every mutator.
	 */
	public IncomingReferenceHolder() {
		this.concreteRefs = new LinkedList<>();
		this.references = new LinkedList<>();
		this.groupedCRefs = new HashMap<>();
	}

	@Override
	public List<IMultiVersionConcreteReference> getConcreteReferences() {
		// A read-only view, not a copy, so later additions and removals show through it.
		return Collections.unmodifiableList(concreteRefs);
	}

	@Override
	public synchronized void addOrReplace(IMultiVersionConcreteReference reference) {
		final IMultiVersionReference ref = reference.getReference();
		// The lookup happens before any change, so a second concrete reference for, say, owner
		// partition 3 evicts the first and the flat list keeps one entry for partition 3.
		final TIntObjectMap<IMultiVersionConcreteReference> concreteRefsMap = groupedCRefs.get(ref);
		final int ownerPartitionId = reference.getOwnerPartition().getPartitionId();
		// Removes the old reference if there is one
		if (concreteRefsMap != null && concreteRefsMap.containsKey(ownerPartitionId)) {
			final IMultiVersionConcreteReference oldReference = concreteRefsMap.get(ownerPartitionId);
			this.concreteRefs.remove(oldReference);
			concreteRefsMap.remove(ownerPartitionId);
		}

		this.concreteRefs.add(reference);
		// A reference is recorded only the first time one of its concrete references arrives.
		if (!references.contains(ref)) {
			references.add(ref);
		}

		TIntObjectMap<IMultiVersionConcreteReference> concreteRefs = groupedCRefs.get(ref);
		if (null == concreteRefs) {
			// The group map is created lazily for a reference's first concrete reference.
			concreteRefs = new QIntObjectMap<>(-1);
			groupedCRefs.put(ref, concreteRefs);
		}
		concreteRefs.put(reference.getOwnerPartition().getPartitionId(), reference);
	}

	@Override
	public synchronized void replace(IMultiVersionConcreteReference reference) {
		final IMultiVersionReference ref = reference.getReference();
		final TIntObjectMap<IMultiVersionConcreteReference> concreteRefsMap = groupedCRefs.get(ref);
		final int ownerPartitionId = reference.getOwnerPartition().getPartitionId();

		// Unlike addOrReplace, replace requires an entry for the pair and leaves the reference
		// list untouched.
		if (concreteRefsMap == null || !concreteRefsMap.containsKey(ownerPartitionId)) {
			throw new IllegalArgumentException("The reference " + reference + " does not exist in the holder.");
		}

		// Removes the old reference
		final IMultiVersionConcreteReference oldReference = concreteRefsMap.get(ownerPartitionId);
		// Also fails when the map holds the pair but the flat list does not.
		if (!concreteRefs.remove(oldReference)) {
			throw new IllegalArgumentException("The reference " + reference + " does not exist in the holder.");
		}

		concreteRefs.add(reference);
		concreteRefsMap.put(ownerPartitionId, reference);
	}

	@Override
	public List<IMultiVersionReference> getReferences() {
		return Collections.unmodifiableList(references);
	}

	@Override
	public TIntObjectMap<IMultiVersionConcreteReference> getConcreteReferences(IMultiVersionReference reference) {
		return new TUnmodifiableIntObjectMap<>(groupedCRefs.get(reference));
	}

	@Override
	public synchronized boolean remove(IMultiVersionConcreteReference reference) {
		final IMultiVersionReference ref = reference.getReference();
		// The flat list decides whether the reference was held; only then is its grouped entry
		// cleared by owner partition id.
		if (this.concreteRefs.remove(reference)) {
			groupedCRefs.get(ref).remove(reference.getOwnerPartition().getPartitionId());
			return true;
		}

		return false;
	}

}
