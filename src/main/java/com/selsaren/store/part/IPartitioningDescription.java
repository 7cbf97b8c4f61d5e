/*
 * Lists the partitioning functions and field names describing a partitioning.
 */
package com.selsaren.store.part;

import java.util.List;

public interface IPartitioningDescription {

	public List<IntIntFunction> getPartitioningFunctions();

	public List<String> getPartitioningFields();

}
