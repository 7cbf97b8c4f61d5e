package com.selsaren.multiversion.impl;

import com.selsaren.jmx.JmxOperation;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IEpochManagementPolicy;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.INodeProcedure;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.store.log.IDeleteEpochLogHandler;
import com.selsaren.store.log.impl.LogWriteException;
import com.selsaren.util.IRangeUnion;
import com.selsaren.util.impl.RangeUnion;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;

import gnu.trove.set.hash.TLongHashSet;

import java.io.ByteArrayOutputStream;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A VersionHistory is responsible for keeping constant references on epochs and their mapped versions. Furthermore, it provides a JMX
 * interface to provide a grain access to versions kept in memory by custom epochs.
 *
 * @param <V> - the {@link ISquashableVersion} towards whose epoch the histories' nodes refer
 *
 */
public class VersionHistory<V extends ISquashableVersion<V>> extends ALinkedVersionHistory<V, VersionNode<V>> {

	/** A logger. */
	protected static final Logger LOGGER = Logger.getLogger(VersionHistory.class.getName());

	/**
	 * A set where discarded epochs' ranges are stored. Discarded epochs' versions are the ones which lost their reference because all the epochs
	 * leading to them were either squashed or released.
	 */
	protected final IRangeUnion discardedEpochs;

	/**
	 * The map containing marked epochs, associated with the number of time those epochs where marked. Marking epoch prevent the
	 * <code>VersionHistory</code> from releasing an <code>IEpoch</code>. This map is mainly used by JMX operations.
	 */
	protected final Map<Long, EpochMarkingInfo> markedEpochs;

	/** The polcy that determines when epochs are squashed or released. */
	protected final IEpochManagementPolicy policy;

	/** The reference queue used when creating new {@link VersionNode}s. */
	protected final ReferenceQueue<IVersion> referenceQueue;

	/**
	 * An optional release callback, providing hooks on the events of the "epoch releasing workflow". It is called right after a version
	 * has been released.
	 */
	protected final IEpochCreator.IReleaseCallback<V> releaseCallback;

	/** A flag to know if the store is still replaying it history or not. */
	protected volatile boolean onReplayMode = false;

	/**
	 * Creates a new VersionHistory ass un-policed e.g. the policy some {@link KeepAllEpochPolicy} instance. It means that no epochs will ever be
	 * released. This constructor can be used to create a simplistic DataStore.
	 *
	 * @param multiVersion - IMultiVersion this history belongs to
	 */
	public VersionHistory(IMultiVersion multiVersion) {
		this(multiVersion, new KeepAllEpochPolicy(), null, null, null);
	}

	/**
	 * The preferred constructor.
	 *
	 * @param multiVersion The multi-version this history belongs to.
	 * @param policy The epoch management policy.
	 * @param referenceQueue Version garbage collected will be enqueued in this queue. Garbage collected epochs are considered as
	 * released.
	 * @param logHandler An optional handler to log the operations done on the epochs.
	 * @param releaseCallback An optional release callback to execute actions around any call to an "release epoch" methods.
	 */
	public VersionHistory(IMultiVersion multiVersion, IEpochManagementPolicy policy, ReferenceQueue<IVersion> referenceQueue, IDeleteEpochLogHandler logHandler, IEpochCreator.IReleaseCallback<V> releaseCallback) {
		super(multiVersion, logHandler);
		this.policy = policy;
		this.referenceQueue = referenceQueue;
		this.discardedEpochs = new RangeUnion();
		this.markedEpochs = new HashMap<>();
		this.releaseCallback = releaseCallback;
	}

	@Override
	public void onCommit(IEpoch epoch) {
		if (!this.onReplayMode && !epoch.isShadow()) {
			this.policy.onCommit(epoch, this);
		}
	}

	@Override
	public synchronized void discard() {
		// The predicate always rejects, so nothing is forced away here; a predicate that rejects
		// everything makes each surviving node an anchor.
		forceDiscardEpochs(node -> false);
	}

	@Override
	public void forceDiscardEpochs(Predicate<IHistoryNode> predicate) {
		// Only nodes that were already released can be discarded, whatever the caller's predicate
		// says.
		unsafeForceDiscardEpochs(historyNode -> historyNode.isReleased() && predicate.test(historyNode));
	}

	/**
	 * UNSAFE because it can be internally disruptive if called inside the store's data API workflow (ie after load, query, etc). Cleans up
	 * what can be cleaned up, for those versions that were explicitly unloaded/released and are not referenced by any live version anymore. This
	 * operation may be time consuming as linked versions that belong to a certain span are squashed into the next version. It changes the state
	 * of the underlying IMultiVersion, hence all these actions are wrapped inside a synchronized block.
	 *
	 */
	protected synchronized void unsafeForceDiscardEpochs(Predicate<IHistoryNode> predicate) {
		VersionNode<V>  currentAliveNode = head;
		if (null == currentAliveNode) {
			return;
		}

		final Set<V> forceDestroyedVersions = new HashSet<>();
		VersionNode<V> previousNode = currentAliveNode;
		V currentAliveVersion = currentAliveNode.getVersion();
		V previousVersion = null;
		boolean changed = false;
		do {

			// The head node itself is never a discard candidate; the walk starts at its
			// predecessor and stops after processing the null end of the chain.
			previousNode = previousNode.getPrevious();
			// nodes whose version was already garbage collected are skipped; the end of the chain is still processed
			if (null == previousNode || null != (previousVersion = previousNode.get())) {

				// A node that fails the predicate, or the chain end, becomes the new anchor:
				// everything skipped between it and the current anchor is folded into the current
				// anchor's version.
				if (null == previousNode || !predicate.test(previousNode.getHistoryNode())) {
					// the versions to clean are the last items reachable in the chain
					if (currentAliveNode.getPrevious() != previousNode) {
						// Squashing receives the versions cleared since the last anchor so the
						// anchor's version can absorb their data; the set is emptied afterwards so
						// each batch is only passed once.
						currentAliveVersion.squash(previousVersion, forceDestroyedVersions);
						forceDestroyedVersions.clear();
						currentAliveNode.setPrevious(previousNode);
						// Example: anchor at epoch 10 and previous surviving version at epoch 6
						// give the discarded range 7..9; the assertion requires at least one epoch
						// in that gap.
						assert SquashUtil.getEpoch(previousVersion) + 1 <= currentAliveVersion.getEpochId() - 1 : "prevV = " + previousVersion + ", currentAliveVersion = " + currentAliveVersion;
						discardedEpochs.merge(
								new IRangeUnion.Range( //
										SquashUtil.getEpoch(previousVersion) + 1, // from
										currentAliveVersion.getEpochId() - 1)); // to
						changed = true;
					}
					currentAliveNode = previousNode;
					currentAliveVersion = previousVersion;
				} else {

					// Clearing drops both the strong reference and the weak referent, so the node
					// no longer keeps its version reachable.
					previousNode.clear();
					forceDestroyedVersions.add(previousVersion);
					// Reset so that the squash at the next anchor does not use a version that was
					// just cleared.
					previousVersion = null;
				}
			}

		} while (previousNode != null);
		
		// Compression runs once per call, and only when at least one range was actually discarded.
		if (changed) {
			compress();
		}
	}

	/**
	 * Compresses versions of the associated multi-version. It's done at most once if needed, if several epochs have been discarded.
	 */
	protected void compress() {
		if (this.multiVersion instanceof ICompressibleMultiVersion) {
			// compress this multiversion because epochs were actually discarded
			ICompressibleMultiVersion compressible = (ICompressibleMultiVersion) this.multiVersion;
			// Both compression modes are run, one after the other, on the same multi-version.
			compressible.compress(true);
			compressible.compress(false);
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, "Version history of " + multiVersion.toString() + " discarded ranges " + discardedEpochs + "." );
		}
	}

	protected void logDeletion(String branch, long from, long to) {
		// Nothing is written while replaying, so replayed operations are not logged a second time;
		// a failed write is only logged as a warning and does not abort the operation.
		if (!this.onReplayMode && this.logHandler != null) {
			try {
				this.logHandler.deleteEpochs(branch, from, to);
			} catch (LogWriteException e) {
				LOGGER.log(Level.WARNING, "Could not log the delete-epochs operation.", e);
			}
		}
	}

	protected void logDeletion(String branch) {
		if (!this.onReplayMode && this.logHandler != null) {
			try {
				this.logHandler.deleteBranch(branch);
			} catch (LogWriteException e) {
				LOGGER.log(Level.WARNING, "Could not log the delete-branch operation.", e);
			}
		}
	}

	protected void logEpochMarked(long epochId) {
		if (!this.onReplayMode && this.logHandler != null) {
			try {
				this.logHandler.markEpoch(epochId);
			} catch (LogWriteException e) {
				LOGGER.log(Level.WARNING, "Could not log the epoch-mark operation.", e);
			}
		}
	}

	protected void logEpochUnmarked(long epochId) {
		if (!this.onReplayMode && this.logHandler != null) {
			try {
				this.logHandler.unmarkEpoch(epochId);
			} catch (LogWriteException e) {
				LOGGER.log(Level.WARNING, "Could not log the epoch-unmark operation.", e);
			}
		}
	}

	@Override
	protected VersionNode<V> createNode(V current, VersionNode<V> previous, String parentBranch) {
		return new VersionNode<>(previous, current, parentBranch, this.referenceQueue);
	}

	@Override
	public IRangeUnion getDiscardedRanges() {
		return this.discardedEpochs;
	}

	/**
	 * @param epochId the id of the epoch to look for
	 * @return the first version whose epoch has the given epochId
	 */
	protected V findExact(long epochId) {
		return findFirst(node -> epochId == node.getEpoch().getId(), true);
	}

	/**
	 * Check if this history contains a version whose epoch exactly matches the given epoch.
	 *
	 * @param epochId the epoch to look for
	 * @return true if the epoch exist in this history
	 */
	protected boolean exactMatch(long epochId) {
		final boolean exactMatch = null != findExact(epochId);

		if (!exactMatch) {
			LOGGER.log(Level.WARNING, "There is no version of " + getMultiVersionId() + " exists at the epoch " + epochId);
		}

		return exactMatch;
	}

	@Override
	public synchronized void markEpoch(long epoch) throws IllegalArgumentException, AbandonedEpochException {

		// Only an epoch that still has a live version in this history can be marked.
		if (!exactMatch(epoch)) {
			throw new AbandonedEpochException(String.valueOf(epoch));
		}

		// Marks are counted, so an epoch marked twice needs two unmarks before it can be released
		// again.
		final EpochMarkingInfo times = this.markedEpochs.get(epoch);
		if (times == null) {
			this.markedEpochs.put(epoch, new EpochMarkingInfo());
		} else {
			times.numberMarks++;
		}
		logEpochMarked(epoch);
	}

	@Override
	public synchronized void unmarkEpoch(long epoch) {
		final EpochMarkingInfo times = this.markedEpochs.get(epoch);
		if (times == null) {
			LOGGER.log(Level.WARNING, "The version of " + getMultiVersionId() + " at the epoch " + epoch + " was not marked. Marked epochs are: " + markedEpochs);
			return;
		}
		// The unmark is logged before the count changes, even when this is the last mark.
		logEpochUnmarked(epoch);

		if (times.numberMarks == 1) {
			// not marked anymore
			this.markedEpochs.remove(epoch);
			// if a release was wanted, execute it immediately
			if (times.releaseWanted) {
				// performs the release operation now
				releaseEpochs(findExact(epoch).getEpoch().getBranch(), epoch, epoch);
			}
		} else {
			times.numberMarks--;
		}
	}

	@Override
	public void markHead() {
		markHead(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public synchronized void markHead(String branch) {
		markEpoch(getHead(branch).getEpochId());
	}

	protected IBranchInfo sanityCheck(String branch) {
		if (null == branch) {
			throw new NullPointerException("The branch parameter cannot be null.");
		}

		return branches.get(branch);
	}

	@Override
	public void startReplay() {
		if (!this.onReplayMode) {
			this.onReplayMode = true;
		}
	}

	@Override
	public void stopReplay() {
		if (this.onReplayMode) {
			this.onReplayMode = false;
		}
	}

	@Override
	public synchronized void releaseEpochs(String branch, long from, long to) {
		final IBranchInfo info = sanityCheck(branch);
		if (null == info) {
			return;
		}
		safeReleaseEpochs(info, from, to, null);
	}

	@Override
	public synchronized void releaseEpochs(String branch, Predicate<IHistoryNode> p) {
		final IBranchInfo info = sanityCheck(branch);
		if (null == info) {
			return;
		}
		safeReleaseEpochs(info, info.getStart(), info.getEnd(), p);
	}

	/**
	 * Releases the given epoch interval (the limits are inclusive) if possible (meaning not released and not currently head in this history AND
	 * allowed to be released (i.e. not marked)). If all the epochs of the given branch are released, the branch itself is removed from the
	 * multiversion.
	 *
	 * Note: the head of the master branch is never released.
	 */
	protected void safeReleaseEpochs(IBranchInfo info, long from, long to, Predicate<IHistoryNode> p) {
		final long maxAllowedTo;
		// The master head is always kept; other branches keep the most recent epoch as well as
		// anything past their end.
		if (IEpoch.MASTER_BRANCH_NAME.equals(info.getName())) {
			maxAllowedTo = info.getHead() - 1;
		} else {
			maxAllowedTo = Math.min(info.getEnd(), getCurrentEpoch() - 1);
		}

		// range adjustments
		final long toEpoch = Math.min(to, maxAllowedTo);
		final long fromEpoch = Math.max(from, info.getStart());

		releaseEpochs(info, fromEpoch, toEpoch, p);
	}

	/**
	 * Releases the epochs, brute force.
	 *
	 */
	protected void releaseEpochs(IBranchInfo info, long from, long to, Predicate<IHistoryNode> p) {
		// Callers must clamp the range first: releasing the master head would break the guarantee
		// that master always has a version.
		assert !info.getName().equals(IEpoch.MASTER_BRANCH_NAME) || to < info.getHead() : String.valueOf(to);

		// releases the epochs
		final String branch = info.getName();

		final List<IRangeUnion.Range> releasedEpochRanges = new ArrayList<>();
		final AtomicLong rangeTo = new AtomicLong(-1);
		final AtomicLong rangeFrom = new AtomicLong(-1);

		forEachNode(new INodeProcedure<VersionNode<V>>() {

			@Override
			public boolean execute(VersionNode<V> node) {
				final V v = node.getVersion();
				if (v != null) {
					IEpoch epoch = v.getEpoch();
					// acceptable only if the epoch belongs to the branch and the test is successful
					if (EpochUtil.belongsTo(epoch, branch)
							&& (epoch.isShadow() || (p == null) || p.test(node.getHistoryNode()))) {
						final long epochId = epoch.getId();
						if (!VersionHistory.this.markedEpochs.containsKey(epochId)) {
							node.releaseVersion();
							if (VersionHistory.this.releaseCallback != null) {
								VersionHistory.this.releaseCallback.afterRelease(v);
							}
							// The nodes are visited from newest to oldest, so the first released
							// epoch fixes the upper bound and each later one lowers the lower
							// bound.
							if (rangeTo.get() == -1) {
								rangeTo.set(epochId);
								rangeFrom.set(epochId);
							} else {
								rangeFrom.set(epochId);
							}
						} else {
							// non-releasable. flag the marking info to know that a release was asked on this epoch
							VersionHistory.this.markedEpochs.get(epochId).releaseWanted = true;
						}
					} else if (rangeFrom.get() != -1 && rangeTo.get() != -1) {
						// this epoch is not released: close the current range
						releasedEpochRanges.add(new IRangeUnion.Range(rangeFrom.getAndSet(-1), rangeTo.getAndSet(-1)));
					}
				}
				return true;
			}
		}, from, to, true);

		// catch last range of released epochs if any
		if (rangeFrom.get() != -1 && rangeTo.get() != -1) {
			releasedEpochRanges.add(new IRangeUnion.Range(rangeFrom.getAndSet(-1), rangeTo.getAndSet(-1)));
		}

		// A non-master branch that has no live version left is removed and logged as a single
		// branch deletion instead of per-range deletions.
		if (!IEpoch.MASTER_BRANCH_NAME.equals(branch) && null == findFirst(new BranchPredicate(branch), true)
				&& this.branches.remove(branch, info)) {
			// the branch has no more versions: delete the whole branch; don't log anything else
			logDeletion(branch);
			return;
		}
		// log only the released ranges
		if (!releasedEpochRanges.isEmpty()) {
			for (IRangeUnion.Range range : releasedEpochRanges) {
				logDeletion(branch, range.from, range.to);
			}
		}
	}

	@Override
	protected synchronized void release(VersionNode<V> node) {
		node.releaseVersion();
	}

	// ****************** JMX Exposed methods ******************

	@JmxOperation(name = "markLatestEpoch", desc = "Mark the latest epoch (on the master branch) to prevent it from being released.", params = {})
	public String jmxMarkLatestEpoch() {
		markHead();
		return getEpochsUsage();
	}

	@JmxOperation(name = "markLatestEpochOnBranch", desc = "Mark the latest epoch of a given branch to prevent it from being released.", params = {
			"branch"
	})
	public String jmxMarkLatestEpochOnBranch(String branch) {
		markHead(branch);
		return getEpochsUsage();
	}

	@JmxOperation(name = "markEpoch", desc = "Mark an epoch to prevent it from being released.", params = {
			"epoch"
	})
	public String jmxMarkEpoch(long epoch) {
		markEpoch(epoch);
		return getEpochsUsage();
	}

	@JmxOperation(name = "unmarkEpoch", desc = "Unmark a marked epoch to release it.", params = {
			"epoch"
	})
	public String jmxUnmarkEpoch(long epoch) {
		unmarkEpoch(epoch);
		return getEpochsUsage();
	}

	@JmxOperation(name = "releaseEpochs", desc = "Release a range of epochs (inclusive).", params = {
			"branch", "from", "to"
	})
	public String jmxReleaseEpochs(String branch, long from, long to) {
		// Releases from JMX are refused during replay; internal release calls are not blocked
		// here.
		if (onReplayMode) {
			return "Cannot release the requested epochs while the datastore is still replaying from its transaction log.";
		}
		releaseEpochs(branch, from, to);
		return getEpochsUsage();
	}

	@JmxOperation(name = "discard", desc = "Clean up resources that are only reachable by versions that do not exist anymore.", params = {})
	public String jmxDiscard() {
		discard();
		return getEpochsUsage();
	}

	@JmxOperation(desc = "Get some statistics about released and discarded epochs.", params = {})
	public String getEpochsUsage() {
		StringBuilder sb = new StringBuilder();
		this.enrichJmxMessage(sb);
		return sb.toString();
	}

	@JmxOperation(name = "foreceDiscardEpochs", desc = "Clean up resources of the given versions, even if they are in use. Supported format for epochs are singles epochs and ranges:for example 0,1,2,3 or 0-12 or 0-3,12-15", params = {
			"epochs"
	})
	public String jmxForceDiscardEpochs(String epochs) {

		// Accepts single epochs and ranges, for example "0,1,2,3" or "0-3,12-15".
		final TLongHashSet discarded = new TLongHashSet(AEpochManager.parseDiscardVersionsParameter(epochs));
		forceDiscardEpochs(node -> discarded.contains(node.getEpoch().getId()));

		return getEpochsUsage();
	}

	public void enrichJmxMessage(StringBuilder sb) {
		sb.append(System.lineSeparator());
		sb.append(this.multiVersion.toString());
		sb.append(System.lineSeparator());

		sb.append("----------Released Epochs   : ");
		sb.append(getReleasedEpochs());
		sb.append(System.lineSeparator());

		sb.append("----------Discarded Epochs  : ");
		sb.append(getDiscardedRanges());
		sb.append(System.lineSeparator());

		sb.append("----------Latest epoch      : ");
		final IEpoch ep = getMostRecentVersion().getEpoch();
		sb.append(ep.getId()).append(" ").append(ep.getBranch()).append(")");

		// The marked-epoch map is read under the history lock because mark and unmark change it.
		synchronized (this) {
			if (!this.markedEpochs.isEmpty()) {
				sb.append(System.lineSeparator()).append(System.lineSeparator());

				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				TableBuilder tb = new TableBuilder(out);
				tb.startTable(new int[] {
						30, 40, 70
				});
				tb.addCenteredCell("Marked epochs ");

				tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {
						"EpochId", "Time", "UTC Time"
				});
				tb.addLineSeparator();

				for (long epoch : this.markedEpochs.keySet()) {
					long time = getVersion(null, epoch).getEpoch().getTimestamp();
					tb.addCells(ITableBuilder.Orientation.LEFT, new Object[] {
							epoch, time,
							new Date(time)
					});
				}
				tb.endTableAndPrint();
				sb.append(out.toString());
			}
		}
	}

	/**
	 * Computes the gaps between live versions, walking back from the most recent one; everything
	 * below the oldest live epoch counts as released.
	 */
	public IRangeUnion getReleasedEpochs() {
		final IRangeUnion ranges = new RangeUnion();
		long latestEpoch = getMostRecentVersion().getEpochId();
		final long[] nextNotReleasedEpoch = {
				latestEpoch
		};
		forEachVersion(new IVersionProcedure<V>() {

			@Override
			public boolean execute(V v) {
				long epoch = v.getEpochId();
				// Example: live epochs 10 and 6 give the released range 7..9; consecutive epochs
				// give no range.
				if (epoch < (nextNotReleasedEpoch[0] - 1)) {
					ranges.merge(new IRangeUnion.Range(epoch + 1, nextNotReleasedEpoch[0] - 1));
				}
				nextNotReleasedEpoch[0] = epoch;
				return true;
			}
		}, true);
		// Example: if the oldest live version is at epoch 4, the range 0..3 is added.
		if (nextNotReleasedEpoch[0] > 0) {
			ranges.merge(new IRangeUnion.Range(0, nextNotReleasedEpoch[0] - 1));
		}
		return ranges;
	}

	/**
	 * @return the epochs whose versions are still reachable (i.e. not garbage collected)
	 */
	@JmxOperation(desc = "Get the list of not-gabarge-collected epochs ", params = {})
	public String getNotGarbageCollectedEpochs() {
		final Collection<Long> epochs = new ArrayList<>();

		// Unlike the release walk, this reads the weak referent, so a released version that has
		// not been garbage collected yet is still listed.
		VersionNode<V>  node = this.head;
		while (node != null) {
			final V v = node.get();
			if (v != null) {
				final long epoch = v.getEpochId();
				epochs.add(epoch);
			}
			node = node.getPrevious();
		}

		return epochs.toString();
	}

	/**
	 * Stores several information related to a marked epoch: how many time it was marked, and whether a later release was wanted or not.
	 *
	 *
	 */
	protected static class EpochMarkingInfo {

		/** TRUE if a release was wanted but current epoch is marked. */
		protected boolean releaseWanted;
		/** Number of time this epoch was marked. */
		protected int numberMarks;

		protected EpochMarkingInfo() {
			this.numberMarks = 1;
			this.releaseWanted = false;
		}

		@Override
		public String toString() {
			return "EpochMarkingInfo [numberMarks=" + this.numberMarks + ", releaseWanted=" + this.releaseWanted + "]";
		}
	}

}
