package com.selsaren.dic;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.List;

/**
 * Describe all configurable properties of a dictionary created from cube store description.
 *
 */
public interface IStorageSpecification {

	/**
	 * Retrieves the store where this field is defined.
	 *
	 * @return
	 * 		The store of this field.
	 */
	IStoreDescription getStore();

	/**
	 * Retrieves the name of the field for which we are creating a dictionary.
	 *
	 * @return The name of the field.
	 */
	String getFieldName();

	/**
	 * Retrieves the type of literals stored or to be stored in the dictionary.
	 *
	 * @return The type of literal.
	 */
	int getFieldType();

	/**
	 * Retrieves the field reference which gives access to the dictionary.
	 *
	 * @return The store dictionary to be used.
	 */
	IReferenceDescription getReference();

	/**
	 * Retrieves the optimization defined on this field.
	 *
	 * @return The optimization defined on the field
	 */
	IOptimizationDescription.Optimization getOptimization();

	/** Retrieves the list of store fields that will be added to the point dictionary. */
	List<String> getStoreFields();

	/** Retrieves whether the reference will be compressed or not. */
	boolean shouldCompress();

}
