package com.selsaren.desc.impl;

import com.selsaren.desc.IReferenceDescription;
import com.selsaren.desc.IReferenceDescriptionBuilder;
import com.syvirel.fwk.IPair;

import java.util.List;

/**
 * Reference between two stores
 *
 */
public class ReferenceDescription implements IReferenceDescription {
	/** Name of the target store */
	protected String targetStore;
	/** Name of the owner store */
	protected String ownerStore;
	/** Name of the reference */
	protected String name;
	/** Flag indicating whether the reference should be indexed or not. */
	protected boolean indexed;
	/** Set fields mapping from owner to target store */
	protected List<? extends IPair<String, String>> fieldsMapping;

	/**
	 * Constructor. Build a reference from a list of (ownerStore, targetStore) fields
	 * 
	 * @param targetStore  Target Store Name
	 * @param ownerStore   Owner Store Name
	 * @param name         Name of the reference
	 * @param fieldsMapping List of fields (ownerStore, targetStore) defining the
	 *                      mapping
	 */
	public ReferenceDescription(String ownerStore, String targetStore, String name, List<? extends IPair<String, String>> fieldsMapping) {
		// References are indexed unless stated otherwise.
		this(ownerStore, targetStore, name, fieldsMapping, true);
	}

	/**
	 * Constructor. Build a reference from a list of (ownerStore, targetStore) fields
	 * specifying whether the reference should be indexed or not
	 * 
	 * @param targetStore  Target Store Name
	 * @param ownerStore   Owner Store Name
	 * @param name         Name of the reference
	 * @param fieldsMapping List of fields (ownerStore, targetStore) defining the
	 *                      mapping
	 * @param indexed      Whether the reference should be indexed or not.
	 */
	public ReferenceDescription(String ownerStore, String targetStore, String name, List<? extends IPair<String, String>> fieldsMapping, boolean indexed) {
		// These checks only run with assertions enabled; otherwise null values are stored as
		// given, which is why hashCode and equals still handle null.
		assert targetStore != null;
		assert ownerStore != null;
		assert name != null;
		assert fieldsMapping != null;
		this.targetStore = targetStore;
		this.ownerStore = ownerStore;
		this.name = name;
		// The mapping list is kept by reference, so later changes to it are visible through this
		// description.
		this.fieldsMapping = fieldsMapping;
		this.indexed = indexed;
	}

	/**
	 * Convenience method to return a ReferenceDescriptionBuilder. It allows to
	 * construct an instance in a fluent way. E.g :
	 * 
	 * ReferenceDescription.builder().fromStore("store1").toStore("store2").withName("referenceFromStore1ToStore2")
	 *            .withMapping("field1", "field1").build();
	 * 
	 * @return The new, initialized builder.
	 */

	public static IReferenceDescriptionBuilder builder() {
		return new ReferenceDescriptionBuilder();
	}

	@Override
	public String getTargetStore() {
		return this.targetStore;
	}

	@Override
	public String getOwnerStore() {
		return this.ownerStore;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isIndexed() {
		return this.indexed;
	}

	@Override
	public List<? extends IPair<String, String>> getFieldsMapping() {
		return this.fieldsMapping;
	}

	@Override
	public int hashCode() {
		// Combines every field used by equals so that equal descriptions share a hash code; 1231
		// and 1237 are the values Boolean.hashCode uses for true and false.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.fieldsMapping == null) ? 0 : this.fieldsMapping.hashCode());
		result = prime * result + (this.indexed ? 1231 : 1237);
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.ownerStore == null) ? 0 : this.ownerStore.hashCode());
		result = prime * result + ((this.targetStore == null) ? 0 : this.targetStore.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so a subclass instance is never equal to a plain
		// ReferenceDescription, keeping equals symmetric.
		if (getClass() != obj.getClass())
			return false;
		ReferenceDescription other = (ReferenceDescription) obj;
		// The mapping is compared by list order, so the same pairs in a different order give
		// unequal references.
		if (this.fieldsMapping == null) {
			if (other.fieldsMapping != null)
				return false;
		} else if (!this.fieldsMapping.equals(other.fieldsMapping))
			return false;
		if (this.indexed != other.indexed)
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.ownerStore == null) {
			if (other.ownerStore != null)
				return false;
		} else if (!this.ownerStore.equals(other.ownerStore))
			return false;
		if (this.targetStore == null) {
			if (other.targetStore != null)
				return false;
		} else if (!this.targetStore.equals(other.targetStore))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ReferenceDescription [targetStore=" + this.targetStore + ", ownerStore=" + this.ownerStore + ", name=" + this.name + ", indexed=" + this.indexed + ", fieldsMapping=" + this.fieldsMapping + "]";
	}

}
