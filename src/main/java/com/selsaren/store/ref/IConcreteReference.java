package com.selsaren.store.ref;

import com.selsaren.store.IPrimaryRecordIndex;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionView;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * A concrete reference holds the relation between two stores in a given store
 * state (store + version).
 * It contains the mapping between each row of the owner store and at most one
 * row of the target store.
 */
public interface IConcreteReference {

	/**
	 * Value used to indicate that a row of a owner store does not references
	 * a row of a target store.
	 */
	public static final int NO_REFERENCE = Integer.MAX_VALUE;
	
	/**
	 * @return the reference for which this instance is holding its state.
	 */
	public IReference<? extends IStore<?, ?>> getReference();
	
	/**
	 * @return the partition between store that is referenced.
	 */
	public IStorePartitionView getTargetPartition();
	
	/**
	 * @return the partition between store that is referencing another store.
	 */
	public IStorePartitionView getOwnerPartition();

	/**
	 * Return the target store's row id referenced by the given owner store's
	 * row. It can return NO_REFERENCE if the owner's row doesn't reference
	 * anything.
	 * @param row The owner's row.
	 * @return The referenced row of the target store.
	 */
	public int getReferencedRow(final int row);

	/**
	 * Transfer referenced rows between two owner's row id. For each row <code>fromRows[i]</code>
	 * the reference value is take and set for the row <code>toRows[i]</code>. 
	 * @param fromRows Rows to look for transfer.
	 * @param toRows Where to transfer them.
	 * @param rowCount The number of row to transfer.
	 */
	public void transferReferencedRows(final int[] fromRows, final int[] toRows, final int rowCount);
	
	/**
	 * For the reference, called a getIncomingRows for each given target rows.
	 * This method is equivalent to getIncomingRows but only return the owner's row id. 
	 * @param targetPartitionRows Target rows to find owner's partition rows referencing them.
	 * @param procedure Procedure to run for each target's row having referencing rows. 
	 */
	public void getReferencingRows(final List<int[]> targetPartitionRows, final IReferencingRowsProcedure procedure);
	
	/**
	 * Find all rows from the owner's partition referencing the given target's
	 * partition rows.
	 * @param targetPartitionRows Target's partition row ids to find owner's partition
	 * rows referencing them. 
	 * @return The found owner's partition row ids pointing over the given target's rows.
	 */
	public TIntArrayList getReferencingRows(final List<int[]> targetPartitionRows);

	/**
	 * For the reference, called a getIncomingRows on all the rows of the target 
	 * (i.e: the incoming partition) and returned all rows referencing something 
	 * outside the target.
	 * @param targetPartitionRows A list containing the current value of all target records.
	 * @return The rows of target that referenced something outside the target store.
	 */
	public TIntArrayList getOuterReferencingRows(final TIntList targetPartitionRows);
	
	/**
	 * @return The index that is used to find rows in the target partition when
	 * a reference update is needed.
	 */
	public IPrimaryRecordIndex getTargetIndex();
	
}
