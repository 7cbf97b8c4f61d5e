package com.selsaren.store;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableSecondaryRecordIndexVersion;

/**
 * Multi-version secondary record index. Acts as the storage for a mapping from mapped values of
 * fields to the rows of records for which those fields are filled.
 */
public interface IMultiVersionSecondaryRecordIndex extends ITransactionalMultiVersion, IDroppableComponent, IMemoryMonitored {

	/**
	 * Covariant override returning the squashable version of the secondary index.
	 */
	@Override
	ISquashableSecondaryRecordIndexVersion getMostRecentVersion();

	/**
	 * Commits the pending index and remove calls under the epoch into a new immutable version.
	 */
	@Override
	ISecondaryRecordIndexVersion commit(IEpoch epoch);

	/**
	 * Returns the current transaction, through which rows are indexed and removed.
	 */
	@Override
	ISecondaryRecordIndexTransaction getTransaction();

	/**
	 * Creates the transaction when none is running.
	 */
	@Override
	ISecondaryRecordIndexTransaction getOrCreateTransaction();

	/**
	 * Free all allocated resources that this {@link IMultiVersionSecondaryRecordIndex} allocated.
	 * All the versions of this content should not be used after.
	 */
	Runnable destroy();

}
