package com.selsaren.multiversion;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Epoch manager interface.
 * <p>
 * Defines the behaviors of the entities in charge of managing {@link IVersion}
 * (or more specifically versions of {@link IEpoch}) of the QFS DataStore (e.g.
 * historic content of the stores, metadata, etc.)
 * </p>
 * Methods to mark (or invalidate) a given epoch, or the current HEAD epoch of a
 * branch ( {@link #markEpoch(long)}, {@link #markHead()}) are defined and allow
 * to explicitly prevent/mark the GC to discard data at a given epoch. To
 * release a branch (i.e. clean all of its epoch and refuse future epochs) the
 * {@link #releaseBranch(String)} has been added.
 *
 * @see IEpochHistory
 * @see IEpoch
 */
public interface IEpochManager
{
	/**
	 * Triggers the discarding mechanisms of every {@link IEpochHistory} of the
	 * epoch manager. Depending on the implementations, this will start a garbage
	 * collection thread (runnable) or a simple procedure.
	 */
	void discard();

	/**
	 * Forcibly discards all the epochs given by the provided predicate.
	 * 
	 * @param predicate
	 *            the predicate to apply to epochs
	 */
	void forceDiscardEpochs(Predicate<IHistoryNode> predicate);

	 /**
	 * Mark the given epoch as being accessed.
	 * @param epochId the epochId to mark
	 */
	void markEpoch(long epochId) throws AbandonedEpochException;

	/**
	 * Release the given Epoch, i.e., notify the EpochListeners that this epoch is no-more marked as accessed.
	 * @param epochId the epochId to unmark
	 */
	void unmarkEpoch(long epochId);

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
	 * Releases the given version manager, i.e., tells the version manager that its
	 * content is no longer valid and could be eventually released.
	 * 
	 * @param mvId
	 *          the multiVersionId/componentId identifying the version manager
	 *          /(distributed) component to release
	 */
	void releaseHistory(String mvId);

	/**
	 * Orders the invalidation of an epoch interval (does nothing when the given interval doesn't belong to the valid interval).
	 * @param mvID The name of the corresponding {@link IVersionHistory} as defined in  {@link IEpochManager#getHistories()}.
	 * @param from the start epoch to release included
	 * @param to the last epoch to release included
	 * 
	 * @throws IllegalArgumentException thrown if the given interval doesn't exist (e.g. empty or out of bounds) for any of the given {@link IEpochHistory} or if
	 * it is detected that an {@link IEpochHistory} is marked for one of the epochs to invalidate
	 */
	void releaseEpochs(String mvID, long from,long to) throws IllegalArgumentException;

	/**
	 * @return the names of the branches
	 */
	Set<String> getBranches();

	/**
	 * Releases the specified branch and its children.
	 * 
	 * @param rootBranch
	 */
	void releaseBranch(String rootBranch);

	/**
	 * @return the current epochId
	 * @see IEpoch#getId()
	 */
	long getCurrentEpochId();

	/**
	 * @return the current epoch
	 */
	IEpoch getCurrentEpoch();
	
	/**
	 * @return all the version histories, unmodifiable.
	 */
	Map<String, ? extends IEpochHistory> getHistories();
	
}
