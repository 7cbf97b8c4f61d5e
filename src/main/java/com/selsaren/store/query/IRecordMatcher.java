package com.selsaren.store.query;

import com.selsaren.store.record.IRecordReader;

/**
 * This interface is used by the query to determine if the current record is selected or not.
 *
 */
public interface IRecordMatcher {

	/**
	 * Set the current record
	 */
	public void setRecord(IRecordReader record);

	/**
	 * The id of the partition of the record that is currently set.
	 */
	public int getPartitionId();

	/**
	 * The current record with its referenced fields flattened into one reader, so that a condition
	 * can test fields through references.
	 */
	public IRecordReader getFlattenRecord();
}
