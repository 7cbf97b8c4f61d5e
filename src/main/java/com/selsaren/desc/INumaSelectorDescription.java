package com.selsaren.desc;

import com.selsaren.store.part.IPartitioningDescription;

/**
 * Description of NUMA settings for a store
 */
public interface INumaSelectorDescription {
	
	/**
	 * Chooses where the NUMA node comes from: the store partitioning, a reference's stores, the
	 * selector fields read as one key, or nothing.
	 */
	public enum NumaSelectorType{
		/**
		 * The store's partitioning should be used to select the NUMA node
		 */
		FromPartition, 
		/**
		 * The NUMA selector should be taken from one of the stores of a reference
		 */
		FromReference, 
		/**
		 * Even if the settings include several fields, it is interpreted as a single key 
		 */
		Custom, 
		/**
		 * No specification allow guessing NUMA id for the store.
		 */
		NoSpecification
	}

	/**@return A description of the selection of the NUMA node */
	public String getDescription();

	/**@return The fields required by the NUMA selection policy*/
	public String[] getFields();

	/**@return The partitioning of the store */
	public IPartitioningDescription getPartitioning();

	/**@return The type of NUMA selection*/
	public NumaSelectorType getType();

	
}
