/*
 * Collects store and reference descriptions through chained withStore and withReference calls, and
 * turns them into a DatastoreSchemaDescription on build. Each with-method appends to its list and
 * returns the same builder.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionBuilder;
import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IStoreDescription;

import java.util.Collection;
import java.util.LinkedList;

/**
 * {@link IDatastoreSchemaDescription} builder
 */
public class DatastoreSchemaDescriptionBuilder implements IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription {

	/** Datastore stores to be created. */
	protected final Collection<IStoreDescription> stores;
	/** Datastore references to be created. */
	protected final Collection<IReferenceDescription> references;

	/**
	 * Constructor.
	 */
	public DatastoreSchemaDescriptionBuilder() {
		// Linked lists keep descriptions in insertion order, and duplicates are kept because
		// nothing checks for them.
		this.stores = new LinkedList<IStoreDescription>();
		this.references = new LinkedList<IReferenceDescription>();
	}

	@Override
	public IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription withStore(IStoreDescription sd) {
		stores.add(sd);
		return this;
	}

	@Override
	public IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription withReference(IReferenceDescription rd) {
		references.add(rd);
		return this;
	}

	@Override
	public IDatastoreSchemaDescription build() {
		// The description keeps these same lists, not copies, so later withStore or withReference
		// calls on this builder also change what it returns.
		return new DatastoreSchemaDescription(this.stores, this.references);
	}

}
