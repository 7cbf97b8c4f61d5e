/*
 * Transactional index whose commits yield readable IIndexVersion snapshots and whose transactions
 * are IIndexTransaction writers; destroy hands back the cleanup work as a Runnable.
 */
package com.selsaren.index;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;

public interface IMultiVersionIndex extends ITransactionalMultiVersion {
	/**
	 * @return
	 */
	@Override
	public IIndexVersion getMostRecentVersion();

	/**
	 * @param epoch
	 * @return
	 */
	@Override
	public IIndexVersion commit(IEpoch epoch);

	/**
	 * @return
	 */
	@Override
	public IIndexTransaction getTransaction();

	/**
	 * @return
	 */
	@Override
	public IIndexTransaction getOrCreateTransaction();

	/**
	 * @return
	 */
	public Runnable destroy();
}
