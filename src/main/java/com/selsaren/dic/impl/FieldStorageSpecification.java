package com.selsaren.dic.impl;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.literal.impl.LiteralType;

import java.util.Collections;
import java.util.List;

/**
 * Specification of a single field of a store.
 */
public class FieldStorageSpecification extends ADescriptionStorageSpecification {

	/** The name of the field */
	protected final String fieldName;

	/**
	 * @param store the store of the field
	 * @param fieldName the name of the field
	 */
	public FieldStorageSpecification(IStoreDescription store, String fieldName) {
		super(store);
		this.fieldName = fieldName;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * The type of the values of the field, as a dictionary of the field stores them.
	 */
	@Override
	public int getFieldType() {
		// The field is looked up by name on each call, so an unknown name reaches
		// LiteralType.getType as null.
		return LiteralType.getType(getStore().getField(fieldName), false);
	}

	@Override
	public List<String> getStoreFields() {
		// A one-element immutable list. A group over just this field is still not equal to this
		// specification, since equals compares classes.
		return Collections.singletonList(fieldName);
	}

	@Override
	public IReferenceDescription getReference() {
		return null;
	}

	/**
	 * A plain field asks for nothing; its optimizations wrap it.
	 */
	@Override
	public IOptimizationDescription.Optimization getOptimization() {
		return IOptimizationDescription.Optimization.NONE;
	}

	@Override
	public String toString() {
		// E.g. field price of store S prints "F S.price".
		return "F " + getStore().getName() + "." + fieldName;
	}

}
