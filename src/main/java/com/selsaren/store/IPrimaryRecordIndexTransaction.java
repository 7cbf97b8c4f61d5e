package com.selsaren.store;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.store.record.IRecordReader;

/**
 * Live view of {@link IPrimaryRecordIndexVersion} content, for a running transaction. Implements mutable operations only available during a transaction.
 */
public interface IPrimaryRecordIndexTransaction extends ITransaction, IPrimaryRecordIndex {
	
	/**
	 * Indexing a new row identified by a record, return the (unique) primary key for this row.
	 * @param insertedRecord a given record
	 * @param row the row of the record
	 * @return the (unique) primary key for the row of the record for this index, 
	 * or the common {@link IPrimaryRecordIndex#NO_KEY} value if this index does not contain any key fields.
	 */
	int index(final IRecordReader insertedRecord, final int row);
	
	/**
	 * Indexing a new row identified by mapped values using this store's dictionaries,
	 * return the (unique) primary key for this row.
	 * @param mappedValues mapped values for the key fields
	 * @param row the row of the record
	 * @return the (unique) primary key for the row of the record for this index, 
	 * or the common {@link IPrimaryRecordIndex#NO_KEY} value if this index does not contain any key fields.
	 */
	int index(final int[] mappedValues, final int row);
	
}
