package com.selsaren.dic.impl;

import com.selsaren.desc.IStoreDescription;
import com.selsaren.dic.IStorageSpecification;

import java.util.Objects;

/**
 * Storage specification taken from the description of a store. Two specifications are equal when
 * they are of the same class, on the same store, over the same fields and for the same reference.
 */
public abstract class ADescriptionStorageSpecification implements IStorageSpecification {

	/** The store the fields belong to */
	protected final IStoreDescription store;

	/**
	 * @param store the store the fields belong to
	 */
	public ADescriptionStorageSpecification(IStoreDescription store) {
		this.store = store;
	}

	@Override
	public IStoreDescription getStore() {
		return store;
	}

	/**
	 * The store decides whether the dictionaries of its groups of fields are compressed.
	 */
	@Override
	public boolean shouldCompress() {
		return store.shouldCompressIndexes();
	}

	@Override
	public int hashCode() {
		// The class is hashed because equals compares it, so specifications of different kinds
		// over the same fields hash apart.
		return Objects.hash(getClass(), store.getName(), getStoreFields(), getReference());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final ADescriptionStorageSpecification other = (ADescriptionStorageSpecification) obj;
		// Stores are compared by name, not by instance, so two descriptions of a store with the
		// same name give equal specifications. The name must not be null.
		return store.getName().equals(other.store.getName())
				&& Objects.equals(getStoreFields(), other.getStoreFields())
				&& Objects.equals(getReference(), other.getReference());
	}

}
