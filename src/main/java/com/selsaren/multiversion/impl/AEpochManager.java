package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IBranchInfo;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.store.log.IDeleteEpochLogHandler;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * Base class of the epoch managers: creates the epochs, whose ids only grow, keeps the version
 * histories it creates and passes the epoch operations on to all of them.
 *
 * @param <H> the version history type
 */
public abstract class AEpochManager<H extends IVersionHistory<?>> implements IAdvancedEpochManager {

	/** The version histories by multi-version id */
	protected final ConcurrentMap<String, H> histories = new ConcurrentHashMap<>();

	/** The most recent epoch */
	protected volatile IEpoch currentEpoch = Epoch.INITIAL_EPOCH;

	/** True while the datastore replays its log */
	protected volatile boolean replayMode;

	/**
	 * Creates a version history.
	 *
	 * @param forMultiVersion the multi-version the history relates to
	 * @param logHandler the epoch log
	 * @param releaseCallback the callback to call when releasing versions
	 * @return the history
	 */
	protected abstract <V extends ISquashableVersion<V>> IVersionHistory<V> doCreateVersionHistory(
			IMultiVersion forMultiVersion,
			IDeleteEpochLogHandler logHandler,
			IReleaseCallback<V> releaseCallback);

	/**
	 * @return a new, not started, manager with the same settings and no history
	 */
	@Override
	public abstract AEpochManager<H> clone();

	@SuppressWarnings("unchecked")
	@Override
	public <V extends ISquashableVersion<V>> IVersionHistory<V> createVersionHistory(IMultiVersion mv, IDeleteEpochLogHandler del, IReleaseCallback<V> callback) {
		final IVersionHistory<V> history = doCreateVersionHistory(mv, del, callback);
		// A history created during a replay starts in replay mode too, like the histories that
		// startReplayMode switched.
		if (replayMode) {
			history.startReplay();
		}
		// A history with the same multi-version id replaces the previous one, which is then no
		// longer reached by the epoch operations.
		histories.put(history.getMultiVersionId(), (H) history);
		return history;
	}

	@Override
	public synchronized IEpoch createNewEpoch(String branch, boolean isShadow, long timestamp) {
		// The method is synchronized, so two callers never get the same id. The next id is the
		// current one plus 1, so 7 follows 6.
		return createNewEpoch(currentEpoch.getId() + 1, branch, isShadow, timestamp);
	}

	/**
	 * @throws IllegalArgumentException if the id is not after the one of the current epoch
	 */
	@Override
	public synchronized IEpoch createNewEpoch(long id, String branch, boolean isShadow, long timestamp) {
		// Ids must strictly grow, and an equal id is rejected too. With current epoch 6, id 6
		// throws and id 10 is accepted, skipping 7 to 9.
		if (id <= currentEpoch.getId()) {
			throw new IllegalArgumentException("The epoch " + id + " is not after the current epoch " + currentEpoch.getId());
		}
		final IEpoch epoch = new Epoch(id, branch, isShadow, timestamp);
		currentEpoch = epoch;
		return epoch;
	}

	@Override
	public IEpoch getCurrentEpoch() {
		return currentEpoch;
	}

	@Override
	public long getCurrentEpochId() {
		return currentEpoch.getId();
	}

	@Override
	public Map<String, H> getHistories() {
		// This is a read-only view, not a copy: later histories and releases show through it.
		return Collections.unmodifiableMap(histories);
	}

	@Override
	public void discard() {
		for (H history : histories.values()) {
			history.discard();
		}
	}

	@Override
	public void forceDiscardEpochs(Predicate<IHistoryNode> predicate) {
		for (H history : histories.values()) {
			history.forceDiscardEpochs(predicate);
		}
	}

	@Override
	public void markEpoch(long epochId) {
		for (H history : histories.values()) {
			history.markEpoch(epochId);
		}
	}

	@Override
	public void unmarkEpoch(long epochId) {
		for (H history : histories.values()) {
			history.unmarkEpoch(epochId);
		}
	}

	@Override
	public void markHead() {
		for (H history : histories.values()) {
			history.markHead();
		}
	}

	@Override
	public void markHead(String branch) {
		for (H history : histories.values()) {
			history.markHead(branch);
		}
	}

	/**
	 * Stops managing the history of the given multi-version.
	 */
	@Override
	public void releaseHistory(String mvId) {
		histories.remove(mvId);
	}

	/**
	 * Releases the epochs from the given one to the given one on every branch of the history named
	 * mvID. The log replay names the branch of the released epochs instead: when no history has that
	 * name, the epochs of that branch are released in every history.
	 */
	@Override
	public void releaseEpochs(String mvID, long from, long to) {
		final H history = histories.get(mvID);
		if (history != null) {
			for (IBranchInfo branch : history.getBranches()) {
				history.releaseEpochs(branch.getName(), from, to);
			}
		} else {
			// No history has this id, so the id is taken as a branch name.
			for (H h : histories.values()) {
				h.releaseEpochs(mvID, from, to);
			}
		}
	}

	@Override
	public Set<String> getBranches() {
		final Set<String> branches = new HashSet<>();
		for (H history : histories.values()) {
			branches.addAll(BranchInfo.extractBranchNames(history.getBranches()));
		}
		return branches;
	}

	/**
	 * Releases the branch and the branches forked from it, children first, in every history.
	 *
	 * @throws IllegalArgumentException if the branch is the master branch
	 */
	@Override
	public void releaseBranch(String rootBranch) {
		if (IEpoch.MASTER_BRANCH_NAME.equals(rootBranch)) {
			throw new IllegalArgumentException("The master branch cannot be released.");
		}
		for (H history : histories.values()) {
			final List<? extends IBranchInfo> infos = history.getBranches();
			final List<String> toRelease = new ArrayList<>();
			toRelease.add(rootBranch);
			// toRelease grows while it is walked, so every descendant is found level by level. If
			// B forks from A and C from B, releasing A lists A, B, C.
			for (int i = 0; i < toRelease.size(); i++) {
				for (IBranchInfo info : infos) {
					if (toRelease.get(i).equals(info.getParentBranch())) {
						toRelease.add(info.getName());
					}
				}
			}
			// The walk runs backwards so each branch is released before the branch it was forked
			// from.
			for (int i = toRelease.size() - 1; i >= 0; i--) {
				history.releaseBranch(toRelease.get(i));
			}
		}
	}

	@Override
	public synchronized void startReplayMode() throws IllegalStateException {
		// The flag and the switch of every history change under the same lock, so they cannot
		// disagree with concurrent start and stop calls.
		if (replayMode) {
			throw new IllegalStateException("The epoch manager is already in replay mode.");
		}
		replayMode = true;
		for (H history : histories.values()) {
			history.startReplay();
		}
	}

	@Override
	public synchronized void stopReplayMode() throws IllegalStateException {
		if (!replayMode) {
			throw new IllegalStateException("The epoch manager is not in replay mode.");
		}
		replayMode = false;
		for (H history : histories.values()) {
			history.stopReplay();
		}
	}

	/**
	 * Parses a list of epochs and epoch ranges, such as "0,1,2,3", "0-12" or "0-3,12-15".
	 *
	 * @param epochs the list
	 * @return the epochs of the list
	 * @throws NumberFormatException if an element of the list is not an epoch or a range
	 */
	public static long[] parseDiscardVersionsParameter(String epochs) {
		final TLongArrayList result = new TLongArrayList();
		for (String element : epochs.split(",")) {
			final String trimmed = element.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			// The dash is searched from index 1 so the sign of a negative first number is not
			// taken as the separator. "-3" is one epoch and "-3-2" is the range -3 to 2. Empty
			// elements are skipped, so "" or "," gives no epochs. A reversed range such as "5-2"
			// adds nothing.
			final int dash = trimmed.indexOf('-', 1);
			if (dash < 0) {
				result.add(Long.parseLong(trimmed));
			} else {
				final long to = Long.parseLong(trimmed.substring(dash + 1).trim());
				for (long epoch = Long.parseLong(trimmed.substring(0, dash).trim()); epoch <= to; epoch++) {
					result.add(epoch);
				}
			}
		}
		return result.toArray();
	}

}
