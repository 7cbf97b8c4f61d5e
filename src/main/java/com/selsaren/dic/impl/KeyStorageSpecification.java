/*
 * Specifies storage for a store's key: the fields come from the store's key field list, there is
 * no single field name, type or reference, and the optimization is always INDEX.
 */
package com.selsaren.dic.impl;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.List;

/**
 * 
 * Specification of a store key.
 * 
 * 
 */
public class KeyStorageSpecification extends ADescriptionStorageSpecification {

	/**
	 * Constructor
	 * 
	 * @param store
	 */
	public KeyStorageSpecification(IStoreDescription store) {
		super(store);
	}

	@Override
	public List<String> getStoreFields() {
		return getStore().getKeyFields();
	}

	@Override
	public String getFieldName() {
		// Null because the key is described by the field list from getStoreFields, not by one
		// field.
		return null;
	}

	@Override
	public int getFieldType() {
		return 0;
	}

	@Override
	public IOptimizationDescription.Optimization getOptimization() {
		return IOptimizationDescription.Optimization.INDEX;
	}

	@Override
	public IReferenceDescription getReference() {
		return null;
	}

	@Override
	public String toString() {
		return "K " + getStore().getName();
	}

}
