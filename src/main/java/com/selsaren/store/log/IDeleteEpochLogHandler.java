package com.selsaren.store.log;

import com.selsaren.store.log.impl.LogWriteException;

/**
 * Receives epoch and branch deletions and epoch marks so they can be logged or forwarded alongside
 * data changes.
 */
public interface IDeleteEpochLogHandler {

	/**
	 * @param branch the epoch(s) branch
	 * @param epochFrom lower bound of the epochs to delete
	 * @param epochTo upper bound of the epochs to delete
	 * @throws LogWriteException
	 */
	void deleteEpochs(String branch, long epochFrom, long epochTo) throws LogWriteException;

	/**
	 * Called when a branch is removed
	 * @param branch the epoch(s) branch
	 * @throws LogWriteException
	 */
	void deleteBranch(String branch) throws LogWriteException;

	/**
	 * @param epochId the epoch id
	 * @throws LogWriteException
	 */
	void markEpoch(long epochId) throws LogWriteException;

	/**
	 * @param epochId the epoch id
	 * @throws LogWriteException
	 */
	void unmarkEpoch(long epochId) throws LogWriteException;

}
