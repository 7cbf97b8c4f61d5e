package com.selsaren.store;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.multiversion.ITransaction;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordReader;

/**
 * An {@link IRecordSetTransaction} is the entry point for creating new modifications for an {@link IRecordSetBase}.
 * New rows can be added to the record set and existing rows may be deleted.
 */
public interface IRecordSetTransaction extends ITransaction, IRecordSetView {

	/**
	 * Adds a new record to this {@link IRecordSetBase}.
	 *
	 * @param data the new record.
	 *
	 * @return the row identifier of the data
	 */
	int add(IRecordReader data);

	/**
	 * Deletes the record identifier by {@code row}.
	 * @param row the row for the record to delete
	 */
	void delete(int row);

	/**
	 * @return the set of deleted rows.
	 */
	ChunkedBitmap getDeletedRows();

	/**
	 * @param row Identifier of the read row.
	 * @return The reader, that can be invalidated by a delete of the same row in
	 *         {@link IRecordSetTransaction}.
	 */
	IRecordReader readDeleted(int row);

	/**
	 * @param row Identifier of the read row.
	 * @param fields fields for which to return the values
	 * @return The dictionarized fields, that can be invalidated by a delete of the same row in
	 *         {@link IRecordSetTransaction}.
	 */
	int[] readDictionarizedFieldsDeleted(int row, int[] fields);

	/**
	 * Reverts to the given version of the record set of a partition, using the content of the latest version of this
	 * record set.
	 *
	 * @param toBeReverted version to revert to
	 * @param partitionTransaction partition containing this record set
	 */
	void revertToVersion(IRecordSetVersion toBeReverted, IStorePartitionTransaction partitionTransaction);

	/** @return a record set whose rows can be updated in place */
	IInPlaceWritableRecordSet getInPlaceUpdatableRecordSet() ;

	/**
	 * @param row the row into check
	 * @return true if the already existing row has been added during this transaction and hence may not exist in other
	 *         versions
	 */
	public boolean createdInCurrentTransaction(int row);

}
