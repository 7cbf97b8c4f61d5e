package com.selsaren.dic.impl;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.syvirel.fwk.IPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Specification of one end of a reference: the owner fields on the owner store, the target fields
 * on the target store. Both ends share the reference, which makes them share their dictionaries.
 */
public class ReferenceStorageSpecification extends ADescriptionStorageSpecification {

	/** The reference */
	protected final IReferenceDescription reference;

	/** The fields of the reference on this end's store, in the order of the mapping */
	protected final List<String> fields;

	/**
	 * @param store the owner or the target store of the reference
	 * @param reference the reference
	 */
	public ReferenceStorageSpecification(IStoreDescription store, IReferenceDescription reference) {
		super(store);
		this.reference = reference;
		// This end is the owner end when its store has the owner store's name; for a reference
		// from a store to itself both ends take the owner fields.
		final boolean owner = store.getName().equals(reference.getOwnerStore());
		this.fields = new ArrayList<>(reference.getFieldsMapping().size());
		for (IPair<String, String> mapping : reference.getFieldsMapping()) {
			// The left of each pair is the owner field, the right the target field: with mapping
			// (a, x), (b, y) the owner end holds [a, b] and the target end [x, y].
			fields.add(owner ? mapping.getLeft() : mapping.getRight());
		}
	}

	@Override
	public List<String> getStoreFields() {
		return fields;
	}

	/**
	 * An end covers all its fields together, so there is no single field name, nor field type (0).
	 */
	@Override
	public String getFieldName() {
		return null;
	}

	@Override
	public int getFieldType() {
		return 0;
	}

	@Override
	public IReferenceDescription getReference() {
		return reference;
	}

	/**
	 * The values of both ends are compared through shared dictionaries.
	 */
	@Override
	public IOptimizationDescription.Optimization getOptimization() {
		// Unlike a plain field or group, a reference end always asks for a dictionary.
		return IOptimizationDescription.Optimization.DICTIONARY;
	}

	@Override
	public String toString() {
		return "R " + getStore().getName() + fields + " (" + reference.getName() + ")";
	}

}
