package com.selsaren.store.ref;

import com.selsaren.multiversion.IVersion;
import com.selsaren.store.IStoreVersion;

/**
 * An IReferenceVersion is an IReference using versions of the store to allow
 * following reference between store version. It is used to allow the relation
 * to be updated when a new epoch is "seen" by the reference.
 * 
 */
public interface IReferenceVersion extends IReference<IStoreVersion>, IVersion {

	/**
	 * Gets the target index identifier.
	 * 
	 * @return the target index identifier
	 */
	public int getTargetIndexId();
	
	
}
