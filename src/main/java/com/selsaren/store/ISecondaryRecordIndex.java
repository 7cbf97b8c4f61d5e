package com.selsaren.store;

import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

/**
 * Direct access to the content of a secondary index
 * This is a minimal interface for secondary indexes, to read their content.
 */
public interface ISecondaryRecordIndex {

	
	/**
	 * Returns the rows of the record identified by a {@link IRecordReader}
	 * @param inputRecord a record
	 * @return the rows identifying the record for the key values 
	 */
	TIntArrayList getRows(final IRecordReader inputRecord);

	/**
	 * Returns the rows of the record identified by mapped values using this store's dictionaries.
	 * @param mappedValues mapped values for the key fields
	 * @return the rows identifying the record for the key values 
	 */
	TIntArrayList getRows(final int[] mappedValues);
	
}
