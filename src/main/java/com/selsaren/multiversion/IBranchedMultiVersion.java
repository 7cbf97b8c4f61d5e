package com.selsaren.multiversion;

import java.util.Map;
import java.util.Set;

/**
 * Branched {@link IMultiVersion} interface.
 * <p>
 * Specifies the {@link IBranchedMultiVersion}s behaviors providing access
 * (read-only), on all defined {@link IMultiVersion} head
 * {@link IBranchedMultiVersion#getHeads()}. We distinguish between the following versions:
 * <ul>
 * <li><b>head</b>: the current version of a branch of the {@link IMultiVersion}
 * accessible using {@link IBranchedMultiVersion#getHead(String)} and
 * corresponds to the most recent committed version.</li>
 * <li><b>latest</b>: the latest version globally in an
 * {@link IBranchedMultiVersion}, i.e. the latest version considering all the
 * existing branches and the distributed epochs timestamps. This version can
 * obsolete the head of the branch it belongs to.</li>
 * </ul>
 * </p>
 * <p>
 * The {@link IBranchedMultiVersion} uses an {@link IEpochManager} to identify
 * and set the associated version epochs.
 * </p>
 *
 * @see IEpochManager
 * @see IEpoch
 */
public interface IBranchedMultiVersion  extends IMultiVersion {
	
	/**
	 * @return the current data base for the default branch, i.e., the latest
	 *         version of the master branch if the default branch was not
	 *         specified.
	 */
	IVersion getHead();

	/**
	 * @return the current data base for the specified branch
	 * @throws UnknownBranchException
	 *             thrown if the version manager does not contain the specified
	 *             branch
	 */
	IVersion getHead(String branch)  throws UnknownBranchException;

	/**
	 * @return The set of active branches in this multi-version
	 */
	Set<String> getBranches();

	/**
	 * @return an unmodifiable map of the lastest heads by branches and their
	 *         associated information
	 */
	Map<String,? extends IHeadInfo<? extends IVersion>>  getHeads();

}
