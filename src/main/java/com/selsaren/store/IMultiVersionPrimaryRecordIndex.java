package com.selsaren.store;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashablePrimaryRecordIndexVersion;

/**
 * Multi-version primary record index. It is able to provide the row of a record based on the
 * value of its key fields. The row number can also be retrieved based on the key identifier
 * directly.
 */
public interface IMultiVersionPrimaryRecordIndex extends ITransactionalMultiVersion, IDroppableComponent, IMemoryMonitored {

	/**
	 * Returns an array containing the key fields.
	 *
	 * @return an array containing the key fields.
	 */
	int[] getKeyFields();

	/**
	 * Covariant overrides so that callers get index-specific versions and transactions. The commit
	 * returns a plain index version, while the most recent version is squashable.
	 */
	@Override
	ISquashablePrimaryRecordIndexVersion getMostRecentVersion();

	/**
	 * Commits the running transaction under the given epoch and returns the resulting immutable
	 * index version.
	 */
	@Override
	IPrimaryRecordIndexVersion commit(IEpoch epoch);

	/**
	 * Returns the current transaction; getOrCreateTransaction below opens one when none is
	 * running.
	 */
	@Override
	IPrimaryRecordIndexTransaction getTransaction();

	/**
	 * Opens a transaction on first use, so index writes can go through it.
	 */
	@Override
	IPrimaryRecordIndexTransaction getOrCreateTransaction();

	/**
	 * This will destroy this primary index and release all allocated resources. All the versions of this index should not be used
	 * after.
	 */
	Runnable destroy();

}
