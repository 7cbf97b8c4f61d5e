package com.selsaren.store;

import com.selsaren.plan.IStorePartitionUpdate;

/**
 * Interface for work unit scheduled on a store partition.
 */
public interface IStorePartitionWorkUnit {

	/**
	 * Get if work list is empty.
	 * 
	 * @return if the list is empty.
	 */
	boolean isEmpty();

	/**
	 * Calculate the impact size of the work.
	 * 
	 * @return the impact size.
	 */
	int getImpactSize();

	/**
	 * Consume a payload of the given work type.
	 * 
	 * @return true if payload was consumed, false otherwise.
	 */
	boolean consume(Object pool, WorkType type);

	/**
	 * Run the work units within the given transaction.
	 * 
	 * @param transaction not null
	 * @param impact the update recording the changes of the work
	 */
	void run(IStorePartitionTransaction transaction, IStorePartitionUpdate impact);

	/**
	 * Handle exceptions thrown while running this work unit.
	 * @param error encountered while applying the work unit
	 */
	void onWorkerException(Throwable error);

	/**
	 * Adapt the work list into a "flush" work list.
	 */
	IStorePartitionWorkUnit forFlush();

	/**
	 * Type of consumed works.
	 */
	enum WorkType {
		/**
		 * Each type is a separate payload kind that consume can take.
		 */
		Add, // Record addition
		Remove, // Record deletion
		RemoveWhere, // Delete content matching query
		UpdateWhere, // Update matching content
		RevertToVersion, // Revert to previous partition version
		/**
		 * Marks the end of a flush or commit rather than carrying data.
		 */
		Notifies, // Notification of end of flush or commit
	}

}
