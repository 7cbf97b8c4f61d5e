package com.selsaren.plan;

import com.selsaren.store.IMultiVersionStorePartition;

/**
 * A series of additions, deletions or updates to be applied to a given partition.
 * 
 * 
 */
public interface IStorePartitionUpdate {

	/**
	 * Returns the partition impacted by this partition update
	 * 
	 * @return the partition impacted by this partition update
	 */
	IMultiVersionStorePartition getPartition();

	/**
	 * Dispatches an addition or an update into the underlying array.
	 * </p>
	 * The value added is from the shared input record view.
	 * 
	 * @param row The new row to publish
	 */
	void recordAdded(int row);

	/**
	 * Dispatch a deletion into the underlying array.
	 * </p>
	 * The record to delete is from the shared intput record view.
	 * 
	 * @param oldRow The deleted or old tuple.
	 */
	void recordDeleted(int oldRow);

	/**
	 * Dispatches an update into the underlying array.
	 * </p>
	 * The updated value is from the shared record input view (newRow), and the old is from the base store (oldRow).
	 * 
	 * @param newRow the new row to publish
	 * @param oldRow the deleted row
	 */
	void recordUpdated(int newRow, int oldRow);

	/**
	 * Executes the partition operations in the underlying array using the given process.
	 * The process is called for each operation.
	 * 
	 * @param process The process deciding how to consume each operation.
	 */
	void execute(IProcedure process);

	/**
	 * Returns the number of additions, deletions or updates to apply to this partition.
	 * 
	 * @return the number of additions, deletions or updates to apply to this partition
	 */
	int size();

	/**
	 * Processor of operations.<br/>
	 * The {@link #complete()} will be called once all the operations have been processed.
	 */
	public interface IProcedure {

		/**
		 * Consume an addition operation.
		 * 
		 * @param newRow The added value.
		 */
		void recordAdded(int newRow);

		/**
		 * Consume an deletion operation.
		 * 
		 * @param oldRow The deleted value.
		 */
		void recordDeleted(int oldRow);

		/**
		 * Consume an update operation.
		 * 
		 * @param newRow The new value.
		 * @param oldRow The old value.
		 */
		void recordUpdated(int newRow, int oldRow);

		/**
		 * Called once all operations have been consumed. Can be used to un-block objects waiting for the completion of all operations.
		 */
		void complete();
	}

}
