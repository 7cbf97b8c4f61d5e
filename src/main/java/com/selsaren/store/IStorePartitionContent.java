package com.selsaren.store;

/**
 * Component storing the contents of a single store partition: Record Set + Indices.
 */
public interface IStorePartitionContent {

	/**
	 * Records of this partition only.
	 */
	IMultiVersionRecordSet getRecords();

	IMultiVersionPrimaryRecordIndex[] getPrimaryIndexes();

	IMultiVersionSecondaryRecordIndex[] getSecondaryIndexes();

	/**
	 * Primary index on the store key fields.
	 */
	IMultiVersionPrimaryRecordIndex getKeyIndex();
}
