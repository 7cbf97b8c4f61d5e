package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ADefaultEpochPolicy;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IHistoryNode;

import gnu.trove.impl.Constants;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.function.Predicate;

/**
 * <p>
 * Epoch management policy which, on each commit, releases the older epochs of the committed
 * branch, keeping the epochs where other branches were forked from it.
 * </p>
 *
 */
public class KeepLastBranchEpochPolicy extends ADefaultEpochPolicy {

	@Override
	public void onCommit(final IEpoch epoch, IEpochHistory history) {
		String currentBranch = epoch.getBranch();
		// Only direct children of the committed branch contribute fork points.
		final TLongSet forkPoints = getForkPoints(history, currentBranch);
		if(forkPoints.isEmpty()){
			// no fork point on the branch, we can simply release all older ones.
			history.releaseEpochs(
					currentBranch,
					new ALinkedVersionHistory.BeforeEpochPredicate(currentBranch, epoch.getId()));
		} else {
			// we keep the forkPoint as well
			history.releaseEpochs(currentBranch, new Predicate<IHistoryNode>() {
				@Override public boolean test(IHistoryNode epochNode) {
					// Releases epochs before the committed id, except fork points.
					// For example, with fork points {3} and a commit at 7, epochs 0 to 2 and 4 to
					// 6 are released, and 3 and 7 are kept.
					return !forkPoints.contains(epochNode.getEpoch().getId())
							&& epoch.getId() > epochNode.getEpoch().getId();
				}
			});
		}
	}

	/**
	 * Collects the fork points of the branches whose parent is the given branch.
	 *
	 * @param history
	 * @param branch
	 * @return the epoch ids at which branches were forked from the given branch.
	 */
	protected TLongSet getForkPoints(IEpochHistory history, String branch){
		// -1 is used as the no-entry value, matching the fork point of a root branch, so a -1 fork
		// point cannot be told apart from absence by value lookups.
		TLongSet forkPoints = new TLongHashSet(0, Constants.DEFAULT_LONG_NO_ENTRY_VALUE, -1L);
		for (IBranchInfo branchInfo : history.getBranches()) {
			if(branch.equals(branchInfo.getParentBranch())){
				forkPoints.add(branchInfo.getForkPoint());
			}
		}
		return forkPoints;
	}

	/**
	 * Set the invoke interval for the policy
	 *
	 * @param invokeInterval interval. Values <= 0 indicate that the policy is not triggered on regular interval.
	 * @return this policy for chaining
	 */
	public KeepLastBranchEpochPolicy setInvokeInterval(long invokeInterval) {
		// A value of 0 or less disables periodic invocation in EpochManager.
		this.invokeInterval = invokeInterval;
		return this;
	}

	/**
	 * Set the policy to trigger a clean up at each commit.
	 *
	 * @param doDiscard flag set to true to trigger a clean up at each commit. If false, you must make sure that set the flag
	 *                  {@link KeepLastBranchEpochPolicy#discardTriggeredByGc()} to true or set a call to {@link EpochManager#discard()} yourself somewhere
	 *                  to make sure your off-heap do not leak.
	 * @return this policy for chaining
	 */
	public KeepLastBranchEpochPolicy setDiscardAtCommit(boolean doDiscard) {
		this.discardAtCommit = doDiscard;
		return this;
	}

	/**
	 * Set the policy to trigger a clean up when a Version is garbage collected.
	 *
	 * @param doDiscard raise a flag to trigger the discard process when a Version is garbage collected. If false, you must make sure that set the flag
	 * {@link KeepLastBranchEpochPolicy#discardAtCommit()} to true or set a call to {@link EpochManager#discard()} yourself somewhere to make sure your
	 * off-heap do not leak.
	 * @return this policy for chaining
	 */
	public KeepLastBranchEpochPolicy setDiscardTriggeredByGc(boolean doDiscard) {
		this.discardTriggeredByGc = doDiscard;
		return this;
	}

}
