package com.selsaren.store.ref;

import gnu.trove.list.array.TIntArrayList;

/**
 * Procedure to apply on a row of a target partition and the rows of the
 * owner's partition referencing it.
 */
public interface IReferencingRowsProcedure {

	/**
	 * When implemented apply an operation on a target's partition rows and 
	 * their respective referencing rows.
	 * @param targetPartitionRow Current target's partition row having 0 or more rows from the
	 * owner's partition row referencing it. 
	 * @param referencingRows Row ids from the owner's partition referencing the
	 * current target's partition row. 
	 */
	public void execute(final int targetPartitionRow, final TIntArrayList referencingRows);
	
}
