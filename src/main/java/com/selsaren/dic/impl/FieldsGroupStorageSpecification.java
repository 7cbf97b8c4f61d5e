package com.selsaren.dic.impl;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.List;

/**
 * Specification of a group of fields of a store, taken together in that order.
 */
public class FieldsGroupStorageSpecification extends ADescriptionStorageSpecification {

	/** The names of the fields */
	protected final List<String> fieldNames;

	/**
	 * @param store the store of the fields
	 * @param fieldNames the names of the fields
	 */
	public FieldsGroupStorageSpecification(IStoreDescription store, List<String> fieldNames) {
		super(store);
		// Kept as passed. Equality compares the list, so the same fields in another order make
		// another specification.
		this.fieldNames = fieldNames;
	}

	@Override
	public List<String> getStoreFields() {
		return fieldNames;
	}

	/**
	 * A group has no single field name, nor field type (0).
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
		return null;
	}

	/**
	 * A plain group asks for nothing; its optimizations wrap it.
	 */
	@Override
	public IOptimizationDescription.Optimization getOptimization() {
		return IOptimizationDescription.Optimization.NONE;
	}

	@Override
	public String toString() {
		// E.g. fields [a, b] of store S print "G S[a, b]", the list following the name with no
		// space.
		return "G " + getStore().getName() + fieldNames;
	}

}
