package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.Collection;
import java.util.Collections;

/**
 * Simple Java bean implementation of the {@link IDatastoreSchemaDescription} interface.
 */
public class DatastoreSchemaDescription implements IDatastoreSchemaDescription {
	/** Collection of {@link IStoreDescription} composing the schema */
	protected Collection<? extends IStoreDescription> storeDescriptions;
	/** Collection of {@link IReferenceDescription} composing the schema */
	protected Collection<? extends IReferenceDescription> referenceDescriptions;

	/**
	 * Simple constructor
	 * 
	 * @param storeDescriptions
	 *            collection of {@link IStoreDescription}, the stores to create
	 * @param referenceDescriptions
	 *            collection of {@link IReferenceDescription}, the references to create
	 */
	public DatastoreSchemaDescription(Collection<? extends IStoreDescription> storeDescriptions, Collection<? extends IReferenceDescription> referenceDescriptions) {
		// The store collection is kept as given, so a null stays null and callers iterating it
		// must handle that.
		this.storeDescriptions = storeDescriptions;
		// A null reference collection becomes an empty list, so getReferenceDescriptions never
		// returns null.
		this.referenceDescriptions = null != referenceDescriptions ? referenceDescriptions : Collections.<IReferenceDescription> emptyList();
	}

	@Override
	public Collection<? extends IStoreDescription> getStoreDescriptions() {
		return storeDescriptions;
	}

	@Override
	public Collection<? extends IReferenceDescription> getReferenceDescriptions() {
		return referenceDescriptions;
	}

	/**
	 * The builder is the fluent way to assemble a schema store by store and reference by
	 * reference.
	 */
	public static IDatastoreSchemaDescriptionBuilder builder() {
		return new DatastoreSchemaDescriptionBuilder();
	}

}
