package com.selsaren.store.ref.impl;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;

/**
 * Basic implementation for {@link IReferenceMetadata}
 */
public class ReferenceMetadata implements IReferenceMetadata {
	/** Name of the reference */
	protected final String name;
	/** Field from the owner that point to the referenced. */
	protected final int[] ownerFields;
	/** Fields from the target that are pointed to. We must have the same number of  elements in <code>ownerFields</code> and in <code>targetFields</code>. */
	protected final int[] targetFields;
	/** Store that own the references */
	protected final IStoreMetadata ownerStore;
	/** Store that own the referenced */
	protected final IStoreMetadata targetStore;

	/**
	 * Creates a new instance
	 * @param name Name of the reference
	 * @param ownerFields Field from the owner that point to the referenced.
	 * @param targetFields Fields from the target that are pointed to. We must have the same number of  elements in <code>ownerFields</code> and in <code>targetFields</code>.
	 * @param ownerStoreMedata Store that own the references
	 * @param targetStoreMetadata Store that own the referenced
	 */
	public ReferenceMetadata(String name, int[] ownerFields, int[] targetFields, IStoreMetadata ownerStoreMedata, IStoreMetadata targetStoreMetadata) {
		this.name = name;
		this.ownerFields = ownerFields;
		this.targetFields = targetFields;
		this.ownerStore = ownerStoreMedata;
		this.targetStore = targetStoreMetadata;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int[] getOwnerFields() {
		return ownerFields;
	}

	@Override
	public int[] getTargetFields() {
		return targetFields;
	}

	@Override
	public IStoreMetadata getOwnerStoreMetadata() {
		return ownerStore;
	}

	@Override
	public IStoreMetadata getTargetStoreMetadata() {
		return targetStore;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Stores take part in hashing only through their names, matching equals, so two metadata
		// objects for same-named stores are equal.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + Arrays.hashCode(ownerFields);
		result = prime * result + ((ownerStore == null) ? 0 : ownerStore.getName().hashCode());
		result = prime * result + Arrays.hashCode(targetFields);
		result = prime * result + ((targetStore == null) ? 0 : targetStore.getName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReferenceMetadata other = (ReferenceMetadata) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (!Arrays.equals(ownerFields, other.ownerFields))
			return false;
		if (ownerStore == null) {
			if (other.ownerStore != null)
				return false;
		} else if (!ownerStore.getName().equals(other.ownerStore.getName()))
			return false;
		if (!Arrays.equals(targetFields, other.targetFields))
			return false;
		if (targetStore == null) {
			if (other.targetStore != null)
				return false;
		} else if (!targetStore.getName().equals(other.targetStore.getName()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Unlike equals and hashCode, this reads the store names without a null check, so a null
		// owner or target store makes it throw NullPointerException.
		return "ReferenceMetadata [name="
			+ name
			+ ", ownerStore="
			+ ownerStore.getName()
			+ ", targetStore="
			+ targetStore.getName()
			+ ", ownerFields="
			+ Arrays.toString(ownerFields)
			+ ", targetFields="
			+ Arrays.toString(targetFields)
			+ "]";
	}

}
