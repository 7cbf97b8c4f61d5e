package com.selsaren.store.ref;

import com.selsaren.multiversion.ITransaction;

/**
 * Concrete reference transaction extends the basic concrete reference with a version field
 * for each row and the ability to modify the referenced row.
 */
public interface IConcreteReferenceTransaction extends ITransaction, IConcreteReference {

	/**
	 * Retrieve the row id of the record pointed by the reference of the given row of the owner's
	 * partition after the last reference or owner's transaction was committed.
	 * @param row Row to get the record ID
	 * @return An ID of the last committed value for the given row of the owner's partition
	 */
	public int getPreviousRow(final int row);
	
	/**
	 * Notify the reference of the first modification on a given owner record.
	 * @param row The row of the owner whose value is about to change.
	 */
	public void ownerUpdated(final int row);
	
}
