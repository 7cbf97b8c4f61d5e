package com.selsaren.store;

import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IHasDeletableRows;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalBase;
import com.selsaren.store.record.IRecordReader;

/**
 * A {@link IRecordSetBase} is the hub for all the {@link IRecordSet}s versions.
 */
public interface IRecordSetBase extends IRecordSet, IHasDeletableRows, ITransactionalBase {

	/** @return The list of field IDs that this {@link IRecordSetBase} holds data for. */
	public abstract int[] getAllFields();

	/**
	 * Appends a new row at the end of this {@link IRecordSetBase}.
	 *
	 * @param record record to append
	 * @return row index of the appended row
	 */
	public int append(IRecordReader record);

	/**
	 * Commits a transaction onto this base. Once this is committed a new {@link IRecordSetVersion} can be created.
	 * 
	 * @param transactionId The ID of the transaction
	 * @param epoch used to determine to which older chunk versions we need back reference
	 * @param deletedFromOldVersion rows deleted from the older version
	 */
	public void commit(int transactionId, IEpoch epoch, ChunkedBitmap deletedFromOldVersion);

	/**
	 * Removes all rows above a given row. Use at your own risk, you will need to make sure that no
	 * versions are holding back references to rows you remove.
	 *
	 * @param index index of the first row to be removed
	 */
	public void truncate(int index);

	/** @return create a record set reader backed by this base. */
	public IRecordSet.IRecordSetReader createRecordSetReader();

}
