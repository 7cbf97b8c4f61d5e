package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.INodeProcedure;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.IVersionNode;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.store.log.IDeleteEpochLogHandler;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.impl.RangeUnion;

import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * A version history that keeps its versions in one chain of nodes, from the most recent version
 * (the head of the chain) back to the oldest, whatever their branch: epochs only grow, so the chain
 * is ordered by epoch. The branches are described by {@link IBranchInfo}s: a branch is created by its
 * first version, forked from the branch of the version recorded just before.
 * <p>
 * A released node no longer holds its version; it stays in the chain until the history discards it.
 *
 * @param <V> the version type
 * @param <N> the node type
 */
public abstract class ALinkedVersionHistory<V extends IVersion, N extends IVersionNode<V, N>> implements IVersionHistory<V> {

	/** The multi-version whose versions are kept */
	protected final IMultiVersion multiVersion;

	/** The handler that logs the operations on the epochs, may be <code>null</code> */
	protected final IDeleteEpochLogHandler logHandler;

	/** The node of the most recent version */
	protected volatile N head;

	/** The branches by name */
	protected final ConcurrentMap<String, IBranchInfo> branches = new ConcurrentHashMap<>();

	/** The epochs of each branch: those of its versions, each with the epochs before it that no version was recorded at */
	protected final ConcurrentMap<String, IRangeUnion> branchEpochs = new ConcurrentHashMap<>();

	/**
	 * Constructor
	 *
	 * @param multiVersion the multi-version whose versions are kept
	 * @param logHandler the handler that logs the operations on the epochs, may be <code>null</code>
	 */
	public ALinkedVersionHistory(IMultiVersion multiVersion, IDeleteEpochLogHandler logHandler) {
		this.multiVersion = multiVersion;
		this.logHandler = logHandler;
	}

	/**
	 * Creates the node of a new version.
	 *
	 * @param current the new version
	 * @param previous the node of the version before
	 * @param parentBranch the parent of the branch of the new version
	 * @return the node
	 */
	protected abstract N createNode(V current, N previous, String parentBranch);

	/**
	 * Releases the version of a node.
	 *
	 * @param node the node
	 */
	protected abstract void release(N node);

	/**
	 * Logs the deletion of a branch.
	 *
	 * @param branch the released branch
	 */
	protected abstract void logDeletion(String branch);

	@Override
	public String getMultiVersionId() {
		// The fallback id comes from identity, so it differs for each instance and between runs.
		if (multiVersion instanceof IHasId) {
			return ((IHasId) multiVersion).getId();
		}
		return multiVersion.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(multiVersion));
	}

	/**
	 * Records a new version, which becomes the head of its branch.
	 *
	 * @throws IllegalArgumentException if the epoch of the version is not after the most recent one,
	 *         i.e. another version was recorded first
	 */
	@Override
	public synchronized void record(V newHead) {
		final IEpoch epoch = newHead.getEpoch();
		final long id = epoch.getId();
		final N previous = this.head;
		final long previousId = getCurrentEpoch();
		// Only the first version may have any epoch. Every later one must be strictly after the
		// head, and this holds on every branch because all branches share one chain.
		if (previous != null && id <= previousId) {
			throw new IllegalArgumentException("Cannot record the version at epoch " + id + " of " + getMultiVersionId()
					+ ", the most recent version is at epoch " + previousId + ".");
		}

		final String branch = epoch.getBranch();
		final IBranchInfo info = this.branches.get(branch);
		final IBranchInfo newInfo;
		if (info != null) {
			// A known branch keeps its fork point, its parent branch and its start.
			newInfo = new BranchInfo(branch, info.getForkPoint(), info.getParentBranch(), info.getStart(), id, id);
		} else if (previous == null) {
			newInfo = new BranchInfo(branch, id);
		} else {
			// A new branch forks from the version recorded just before
			newInfo = new BranchInfo(branch, previousId, previous.getHistoryNode().getBranch(), id, id, id);
		}
		if (info == null) {
			// A branch seen for the first time, or recorded again after it was released, starts
			// with an empty union of epochs.
			this.branchEpochs.put(branch, new RangeUnion());
		}
		// The branch owns the epochs from just after the previous version up to this one. With the
		// previous version at 5 and a new one at 9 on branch B, B gets epochs 6 to 9.
		this.branchEpochs.get(branch).merge(new IRangeUnion.Range(previousId + 1, id));
		// The new head is published before the branch info is updated.
		this.head = createNode(newHead, previous, newInfo.getParentBranch());
		this.branches.put(branch, newInfo);
	}

	/**
	 * @return the most recent version that is not released, <code>null</code> if there is none
	 */
	public V getMostRecentVersion() {
		return findFirst(node -> true, true);
	}

	/**
	 * @return the epoch of the most recent version, {@link IEpoch#NULL_EPOCH_ID} if there is none
	 */
	@Override
	public long getCurrentEpoch() {
		final N node = this.head;
		return node == null ? IEpoch.NULL_EPOCH_ID : node.getHistoryNode().getEpoch().getId();
	}

	@Override
	public V getOldestVersion() {
		V oldest = null;
		// The chain runs from newest to oldest, so the last version seen that is not released is
		// the oldest. The whole chain is always walked.
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final V v = node.getVersion();
			if (v != null) {
				oldest = v;
			}
		}
		return oldest;
	}

	@Override
	public long getOldestEpoch() {
		final V oldest = getOldestVersion();
		return oldest == null ? IEpoch.NULL_EPOCH_ID : oldest.getEpochId();
	}

	@Override
	public TLongSet getNotReleasedEpochs() {
		final TLongSet epochs = new TLongHashSet();
		for (N node = this.head; node != null; node = node.getPrevious()) {
			if (node.getVersion() != null) {
				epochs.add(node.getHistoryNode().getEpoch().getId());
			}
		}
		return epochs;
	}

	@Override
	public List<? extends IBranchInfo> getBranches() {
		return new ArrayList<>(this.branches.values());
	}

	/**
	 * @return the info of the given branch
	 * @throws UnknownBranchException if the branch is not known
	 */
	protected IBranchInfo getBranchInfo(String branch) throws UnknownBranchException {
		// A null branch is reported as unknown. It is not passed to the concurrent map, which
		// rejects null keys.
		final IBranchInfo info = branch == null ? null : this.branches.get(branch);
		if (info == null) {
			throw new UnknownBranchException("Unknown branch " + branch + " in the version history of " + getMultiVersionId());
		}
		return info;
	}

	@Override
	public V getHead(String branch) throws UnknownBranchException {
		// This call is made only for its exception on an unknown branch.
		getBranchInfo(branch);
		final V v = findFirst(new BranchPredicate(branch), true);
		if (v == null) {
			// The branch is known, but every one of its versions has been released.
			throw new UnknownBranchException("The branch " + branch + " of " + getMultiVersionId() + " has no version left.");
		}
		return v;
	}

	@Override
	public Map<String, IHeadInfo<V>> getHeads() {
		final Map<String, IHeadInfo<V>> heads = new HashMap<>();
		for (IBranchInfo info : this.branches.values()) {
			final V v = findFirst(new BranchPredicate(info.getName()), true);
			if (v != null) {
				heads.put(info.getName(), new HeadInfo<>(v, info.getParentBranch()));
			}
		}
		return Collections.unmodifiableMap(heads);
	}

	@Override
	public String getParentBranch(String branch) {
		return getBranchInfo(branch).getParentBranch();
	}

	/**
	 * Returns the version of the branch at the given epoch: the most recent version of the branch
	 * up to the epoch, or else of its parent up to the fork point, and so on. A <code>null</code>
	 * branch stands for any branch.
	 *
	 * @throws AbandonedEpochException if that version was released or discarded
	 * @throws UnknownBranchException if the branch is not known
	 */
	@Override
	public V getVersion(String branch, long epoch) throws AbandonedEpochException {
		// The highest epoch to read in each branch of the lineage
		final Map<String, Long> lineage = new HashMap<>();
		if (branch != null) {
			IBranchInfo info = getBranchInfo(branch);
			// Each ancestor is read only up to the fork point of its child and never past the read
			// epoch. Reading B, forked from master at 5, at epoch 8 gives B up to 8 and master up
			// to 5. Taking the minimum keeps the lowest fork point seen on the way up.
			long max = epoch;
			while (info != null) {
				lineage.put(info.getName(), max);
				max = Math.min(max, info.getForkPoint());
				info = info.getParentBranch() == null ? null : this.branches.get(info.getParentBranch());
			}
		}
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final IEpoch e = node.getHistoryNode().getEpoch();
			// A null branch accepts every node up to the epoch. Otherwise only branches of the
			// lineage match, each up to its own limit.
			final Long max = branch == null ? Long.valueOf(epoch) : lineage.get(e.getBranch());
			if (max != null && e.getId() <= max) {
				final V v = node.getVersion();
				// The first matching node going back is the only candidate, and older versions
				// never stand in for it. If it was released, or an epoch between it and the read
				// epoch was discarded, the lookup fails. With a version at 4 read at 7 and epoch 6
				// discarded, it throws.
				if (v == null || (branch == null ? isDiscarded(e.getId() + 1, epoch) : isDiscarded(e.getId() + 1, lineage))) {
					break;
				}
				return v;
			}
		}
		throw new AbandonedEpochException("There is no version of " + getMultiVersionId() + " at epoch " + epoch + " on branch " + branch);
	}

	/**
	 * @return true if an epoch between from and to (inclusive) was discarded
	 */
	protected boolean isDiscarded(long from, long to) {
		// The range is empty when the version is exactly at the read epoch, e.g. from 8 to 7.
		if (from > to) {
			return false;
		}
		for (IRangeUnion.Range range : getDiscardedRanges().getRanges()) {
			// Two inclusive ranges overlap when each starts no later than the other ends.
			if (range.from <= to && range.to >= from) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param from the lowest epoch
	 * @param lineage the highest epoch to read in each branch of a lineage
	 * @return true if an epoch of a branch of the lineage, between from and the highest epoch read
	 *         there (inclusive), was discarded
	 */
	protected boolean isDiscarded(long from, Map<String, Long> lineage) {
		for (Map.Entry<String, Long> entry : lineage.entrySet()) {
			final IRangeUnion epochs = this.branchEpochs.get(entry.getKey());
			// RangeUnion.merge locks the union: record may merge while this reads
			synchronized (epochs) {
				for (IRangeUnion.Range range : epochs.getRanges()) {
					// Each branch range is clipped to the span actually read, so a discard in
					// epochs owned by another branch does not count.
					if (isDiscarded(Math.max(from, range.from), Math.min(entry.getValue(), range.to))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public V getVersionByTime(String branch, long timestamp) throws AbandonedEpochException, IllegalArgumentException {
		for (N node = this.head; node != null; node = node.getPrevious()) {
			final IEpoch e = node.getHistoryNode().getEpoch();
			// Only an exact timestamp matches, and the newest matching node wins. If that node was
			// released, the lookup fails rather than going on to older nodes.
			if (EpochUtil.belongsTo(e, branch) && e.getTimestamp() == timestamp) {
				final V v = node.getVersion();
				if (v == null) {
					throw new AbandonedEpochException("The version of " + getMultiVersionId() + " at epoch " + e.getId() + " was released.");
				}
				return v;
			}
		}
		throw new IllegalArgumentException("No epoch of " + getMultiVersionId() + " on branch " + branch + " is stamped " + timestamp);
	}

	@Override
	public void forEachVersion(IVersionProcedure<? super V> procedure) {
		forEachVersion(procedure, true);
	}

	/**
	 * Applies the procedure on the versions that are not released, until it returns false.
	 *
	 * @param procedure the procedure
	 * @param newestFirst true to start from the most recent version, false from the oldest one
	 */
	public void forEachVersion(IVersionProcedure<? super V> procedure, boolean newestFirst) {
		// The chain is copied first, so versions recorded during the walk are not visited.
		for (N node : getNodes(newestFirst)) {
			final V v = node.getVersion();
			if (v != null && !procedure.execute(v)) {
				return;
			}
		}
	}

	/**
	 * Applies the procedure on the nodes whose epoch is between from and to (inclusive), released or
	 * not, until it returns false.
	 *
	 * @param procedure the procedure
	 * @param from the lowest epoch
	 * @param to the highest epoch
	 * @param newestFirst true to start from the most recent node, false from the oldest one
	 */
	public void forEachNode(INodeProcedure<N> procedure, long from, long to, boolean newestFirst) {
		for (N node : getNodes(newestFirst)) {
			final long id = node.getHistoryNode().getEpoch().getId();
			if (id >= from && id <= to && !procedure.execute(node)) {
				return;
			}
		}
	}

	/**
	 * Finds the first version, not released, whose node is accepted by the predicate.
	 *
	 * @param predicate the predicate on the nodes
	 * @param newestFirst true to start from the most recent version, false from the oldest one
	 * @return the version, <code>null</code> if there is none
	 */
	public V findFirst(Predicate<IHistoryNode> predicate, boolean newestFirst) {
		for (N node : getNodes(newestFirst)) {
			final V v = node.getVersion();
			if (v != null && predicate.test(node.getHistoryNode())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * @param newestFirst true to list the nodes from the most recent one, false from the oldest one
	 * @return the nodes of the chain
	 */
	protected List<N> getNodes(boolean newestFirst) {
		final List<N> nodes = new ArrayList<>();
		// Copying the singly linked chain lets the oldest-first order be served, and the walk
		// reads the head only once.
		for (N node = this.head; node != null; node = node.getPrevious()) {
			nodes.add(node);
		}
		if (!newestFirst) {
			Collections.reverse(nodes);
		}
		return nodes;
	}

	/**
	 * Releases every version of the branch and removes the branch.
	 *
	 * @throws IllegalArgumentException if the branch is the master branch
	 */
	@Override
	public synchronized void releaseBranch(String branch) throws IllegalArgumentException {
		if (IEpoch.MASTER_BRANCH_NAME.equals(branch)) {
			throw new IllegalArgumentException("The master branch cannot be released.");
		}
		// An unknown or null branch is ignored, so releasing a branch twice does nothing the
		// second time.
		if (branch == null || !this.branches.containsKey(branch)) {
			return;
		}
		for (N node = this.head; node != null; node = node.getPrevious()) {
			// Nodes already released are skipped, so release is called at most once for each node
			// here.
			if (branch.equals(node.getHistoryNode().getBranch()) && node.getVersion() != null) {
				release(node);
			}
		}
		this.branches.remove(branch);
		logDeletion(branch);
	}

	/**
	 * Accepts the nodes of a branch whose epoch is before a given epoch.
	 */
	public static class BeforeEpochPredicate extends BranchPredicate {

		/** The first epoch that is not accepted */
		protected final long epochId;

		/**
		 * Constructor
		 *
		 * @param branch the branch of the accepted nodes
		 * @param epochId the first epoch that is not accepted
		 */
		public BeforeEpochPredicate(String branch, long epochId) {
			super(branch);
			this.epochId = epochId;
		}

		@Override
		public boolean test(IHistoryNode node) {
			// The bound is strict: the node at epochId itself is rejected.
			return super.test(node) && node.getEpoch().getId() < epochId;
		}
	}

}
