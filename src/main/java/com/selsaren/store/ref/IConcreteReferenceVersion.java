package com.selsaren.store.ref;

import com.selsaren.multiversion.IVersion;

/**
 * Represents a version of IConcreteReference that holds the state of the IReference
 * at a given epoch (store version).
 */
public interface IConcreteReferenceVersion extends IVersion, IConcreteReference {

	/**
	 * Retrieve the versions of the referenced stores' partitions.
	 * Since this reference hold the state of the reference for a given STORE version
	 * the reference needs to retrieve the STORE versions for that version.
	 */
	public void retrieveVersions();
	
}
