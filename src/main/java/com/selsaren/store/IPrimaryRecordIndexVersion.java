package com.selsaren.store;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IVersion;

/**
 * A committed version of a table index. The indexed values are typically a subset of the fields of the table.
 * The purpose of an index is to ensure that the tuple in the given subset of fields is uniquely identifying a row.
 */
public interface IPrimaryRecordIndexVersion extends IVersion, IPrimaryRecordIndex {

	/**
	 * Returns an array containing the key fields.
	 * @return an array containing the key fields.
	 */
	int[] getKeyFields();

	/**
	 * Returns the dictionary of this index.
	 * 
	 * @return the dictionary of this index
	 */
	IWritableDictionary<?> getDictionary();
}
