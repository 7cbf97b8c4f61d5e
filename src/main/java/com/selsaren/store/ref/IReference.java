package com.selsaren.store.ref;

/**
 * A reference is a mapping from the owner partition's records to the target index's 
 * matching record. It consists of a concrete reference and the metadata describing how it works.
 */
public interface IReference<StoreType> {

	/**
	 * @return The metadata of this reference
	 */
	public IReferenceMetadata getMetadata();
	
	/**
	 * @return The store that is referenced (typically the one owning the partitions that is referenced 
	 * - where the index is located).
	 */
	public StoreType getTarget();
	
	/**
	 * @return The store providing information to find referenced records (typically the one owning the 
	 * partitions that is referencing another one - where the field is located).
	 */
	public StoreType getOwner();
}
