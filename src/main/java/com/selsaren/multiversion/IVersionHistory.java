package com.selsaren.multiversion;

import java.util.Map;

/**
 * Version history interface.
 * <p>
 * Specifies an {@link IEpochHistory} in charge of versions of data structures.
 * </p>
 *
 * @see IEpochManager
 */
public interface IVersionHistory<V extends IVersion> extends IEpochHistory {
	/**
	 * @return the current data base for the given branch.
	 * @throws UnknownBranchException if the specified branch is not known by the version history
	 */
	V getHead(String branch) throws UnknownBranchException;

	/**
	 * @return an unmodifiable map of the latest versions by branch names
	 */
	Map<String,IHeadInfo<V>> getHeads();

	/**
	 * @return the parent branch of the given branch.
	 */
	String getParentBranch(String branch);

	/**
	 * Returns the appropriate version for a given epoch
	 * @param branch
	 * @param epoch
	 * @return the requested version
	 * @throws AbandonedEpochException if the requested version has been discarded.
	 */
	V getVersion(String branch, long epoch) throws AbandonedEpochException;

	/**
	 * Special version of {@link #getVersion(String, long)}, useful when the id of the queried epoch is not known.
	 *
	 * @param branch the branch for which the version should be returned
	 * @param timestamp the timestamp of the epoch for which the version should be returned
	 * @return the appropriate version
	 * @throws AbandonedEpochException if the requested version has been discard or never existed
	 * @throws IllegalArgumentException if the epoch timestamp does not match an epoch stamped with the given timestamp
	 *
	 * @see #getVersion(String, long)
	 */
	V getVersionByTime(String branch, long timestamp) throws AbandonedEpochException, IllegalArgumentException;

	/**
	 * Returns the oldest version in this version manager.
	 */
	V getOldestVersion();

	/**
	 * Applies the given procedure on every version in the history.
	 *
	 * @param procedure the procedure to apply to every versions until it reaches the oldest one.
	 *
	 * @see IVersionProcedure
	 */
	void forEachVersion(IVersionProcedure<? super V> procedure);

	/**
	 * Records a new version.
	 *
	 * @param newHead
	 */
	void record(V newHead);
	
	/**
	 * Called when the given epoch is committed
	 * @param epoch 
	 */
	void onCommit(IEpoch epoch);
	
	/**
	 * Force the discarding of the version manager.
	 */
	void discard();

	/**
	 * Called when the QFS node enters in replay mode. The implemented manager may conduct some actions
	 */
	void startReplay();
	
	/**
	 * Called when the QFS node leaves replay mode. The implemented manager may conduct some actions
	 */
	void stopReplay();


}
