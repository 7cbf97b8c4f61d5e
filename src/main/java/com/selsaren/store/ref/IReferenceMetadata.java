package com.selsaren.store.ref;

import com.selsaren.store.IStoreMetadata;

/**
 * Represents the mapping between two store's structure: owner and target. It
 * provides access to the stores' metadata and the key stored on both side.
 *
 */
public interface IReferenceMetadata {

	/**
	 * @return The reference name.
	 */
	public String getName();
	
	/**
	 * @return The metadata of the store composed of the partition using the reference. 
	 */
	public IStoreMetadata getOwnerStoreMetadata();

	/**
	 * @return The metadata of the store being referenced (pointed by the reference). 
	 */
	public IStoreMetadata getTargetStoreMetadata();
	
	/**
	 * @return The list of field's names (indices) used. 
	 */
	public int[] getOwnerFields();
	
	/**
	 * @return The indices of the target store's fields matched by the owner fields.
	 */
	public int[] getTargetFields();
	
}
