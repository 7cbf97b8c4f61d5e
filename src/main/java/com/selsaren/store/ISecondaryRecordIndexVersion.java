package com.selsaren.store;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.multiversion.IVersion;

/**
 * A committed version of a table index. The indexed values are typically a subset of the fields of
 * the table.
 */
public interface ISecondaryRecordIndexVersion extends IVersion, ISecondaryRecordIndex {

	/**
	 * Returns the dictionary of this index.
	 *
	 * @return the dictionary of this index
	 */
	IWritableDictionary<?> getDictionary();

}
