package com.selsaren.multiversion;

import com.selsaren.util.IRangeUnion;

import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.function.Predicate;

/**
 * Epoch version history interface.
 */
public interface IEpochHistory {
	
	/**
	 * @return the multi-version id
	 */
	String getMultiVersionId();

	/**
	 * @return the discarded ranges
	 */
	IRangeUnion getDiscardedRanges();

	/**
	 * @return the current epoch, i.e., master branch head
	 */
	long getCurrentEpoch();
	
	/**
	 * @return the oldest epoch
	 */
	long getOldestEpoch();
	
	/**
	 * @return a snapshot of all the epoch still marked, i.e., not released
	 */
	TLongSet getNotReleasedEpochs();

	/**
	 * Mark the given epoch as being accessed.
	 *
	 * @param epoch the epoch to mark
	 */
	void markEpoch(long epoch) throws AbandonedEpochException;

	/**
	 * Release the given Epoch, i.e., notify the EpochListeners that this epoch is no-more marked as accessed.
	 *
	 * @param epoch the epoch to unmark
	 */
	void unmarkEpoch(long epoch);

	/**
	 * Mark the current epoch of a branch as a valid one (i.e. No new mark can be created while a branch HEAD
	 * epoch is not marked
	 * <p>
	 * Mark the epoch of the head of the master branch
	 * </p>
	 */
	void markHead();

	/**
	 * Mark the current head epoch of a specified branch as being accessed.
	 *
	 * @param branch the name or ID of branch to mark
	 * @throws UnknownBranchException
	 *             thrown if the version history does not contain the specified
	 *             branch
	 */
	void markHead(String branch) throws UnknownBranchException;

	/**
	 * Releases the epochs of the given branch accepted by the given predicate.
	 * 
	 * @param branch
	 *            branch to be released.
	 * @param predicate
	 *            the predicate to apply to know which epoch to be released
	 */
	void releaseEpochs(String branch, Predicate<IHistoryNode> predicate) throws NullPointerException;


	/**
	 * Orders the invalidation of an epoch interval (does nothing when the given interval doesn't belong to the valid interval).
	 * <p>Note that the given interval must be included in the allowed timeline (i.e. [0,forkpoint(branch)] or ]forkpoint(branch,head(branch)]) for the given branch (or any parent branch)</p>
	 *
	 * @param branch the branch to which the epochs belong
	 * @param from the start epoch to release included
	 * @param to the last epoch to release included
	 * 
	 * @throws NullPointerException if the "branch" argument is null
	 */
	void releaseEpochs(String branch, long from, long to) throws NullPointerException;

	/**
	 * @return the info of the branches
	 */
	List<? extends IBranchInfo> getBranches();


	/**
	 * Releases a specified branch, i.e., triggers the discarding of every epoch of
	 * this branch, and sets such branch as inactive
	 *
	 * @param branch the name of the branch to release
	 *
	 * @throws IllegalArgumentException thrown if the given branch is the master branch or is non-empty (contains epochs)
	 */
	void releaseBranch(String branch) throws IllegalArgumentException;

	/**
	 * Forcefully discard the epochs and browse the epoch discarding tree and the version manager even if some epochs
	 * are marked.
	 * 
	 * @param predicate
	 *            the custom predicate for forcibly discarding epochs in the
	 *            various version history
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> predicate);
}
