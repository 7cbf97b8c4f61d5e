package com.selsaren.store;

import com.selsaren.store.record.IRecordReader;

/**
 * Direct access to the content of a primary index, which is only able to provide the index
 * record identifier from the value of its key fields.
 */
public interface IPrimaryRecordIndex {
	
	/**
	 * Constant indicating that no row can be mapped from the given field values.
	 */
	static int NO_ROW = Integer.MAX_VALUE;
	
	/**
	 * Constant indicating that no record key can be returned.
	 */
	static int NO_KEY = -1;
	
	/**
	 * Returns the row of the record identified by a {@link IRecordReader}
	 * @param inputRecord a record
	 * @return the row identifying the record for the keyKeyed index 
	 */
	int getRow(final IRecordReader inputRecord);
	
	/**
	 * Returns the row of the record identified by mapped values using this store's dictionaries.
	 * @param mappedValues mapped values for the key fields
	 * @return the row identifying the record for the keyKeyed index 
	 */
	int getRow(final int[] mappedValues);
	
	/**
	 * Returns the row of the record identified by the record key which is obtained with the {@link #getKey(int[])} method.
	 * @param key a record key
	 * @return the row identifying the record for the keyKeyed index 
	 */
	int getRow(final int key);
	
	/**
	 * Returns the primary key of the record identified by mapped values using this store's dictionaries.
	 * @param mappedValues mapped values for the key fields
	 * @return the primary key of the record
	 */
	int getKey(final int[] mappedValues);

	/**
	 * Returns the mapped key value for the given mapped values.
	 * 
	 * @param mappedValues mapped values for the key fields
	 * @return a key identifier
	 */
	public int mapValue(final int[] mappedValues);
}
