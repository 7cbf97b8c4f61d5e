package com.selsaren.store;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.store.record.IRecordReader;

/**
 * Mutable view of a secondary index (rows for record containing mapped values of secondary
 * field).
 */
public interface ISecondaryRecordIndexTransaction extends ITransaction, ISecondaryRecordIndex {

	/**
	 * Indexing a new row identified by a record
	 * @param insertedRecord a given record
	 * @param row the row of the record to index
	 */
	void index(final IRecordReader insertedRecord, final int row);
	
	/**
	 * Removing a row from an identifying record
	 * @param removedRecord a given record
	 * @param row row to remove in the index
	 */
	void remove(final IRecordReader removedRecord, final int row);
	
}
