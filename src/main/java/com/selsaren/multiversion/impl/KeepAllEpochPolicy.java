package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IEpochManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * {@link IEpochManagementPolicy} which keeps the epochs. On the first commit of each history,
 * it only asks the history to release epochs of the master branch between 0 and 0.
 * </p>
 *
 */
public class KeepAllEpochPolicy implements IEpochManagementPolicy {

	/** Keep track of histories already informed. */
	protected final Set<String> cleanHistories;

	public KeepAllEpochPolicy() {
		// The set is synchronized so that commits from several threads can share it. The
		// contains-then-add pair is not atomic, so the release may run more than once for a
		// history.
		cleanHistories = Collections.synchronizedSet(new HashSet<>());
	}

	@Override
	public void onCommit(IEpoch epoch, IEpochHistory history) {
		String mvId = history.getMultiVersionId();
		if(!cleanHistories.contains(mvId)){
			// The release runs only on a history's first commit and covers the master range from 0
			// to 0.
			history.releaseEpochs(IEpoch.MASTER_BRANCH_NAME , 0, 0);
			cleanHistories.add(mvId);
		}
	}

	@Override
	public void invoke(IEpochManager epochManager) {
		// nothing to do
	}

	@Override
	public long getInvokeInterval() {
		// A negative interval means EpochManager creates no scheduler for this policy.
		return -1;
	}

	@Override
	public boolean discardAtCommit() {
		return false;
	}

	@Override
	public boolean discardTriggeredByGc() {
		return false;
	}

}
