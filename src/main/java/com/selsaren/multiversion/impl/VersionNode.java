package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.multiversion.IVersion;
import com.selsaren.multiversion.IVersionNode;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Holds a version both strongly, until it is released, and weakly, so a released version stays
 * reachable through the chain until the garbage collector removes it.
 */
public class VersionNode<V extends IVersion> extends WeakReference<V> implements IVersionNode<V, VersionNode<V>> {

	protected volatile VersionNode<V> previous;
	protected volatile V version;
	protected HistoryNode historyNode;

	public VersionNode(VersionNode<V> previous, V version, String parentBranch, ReferenceQueue<IVersion> queue) {
		super(version, queue);
		this.previous = previous;
		this.version = version;
		this.historyNode = new HistoryNode(version, parentBranch);
	}

	/**
	 * @return the referent of this weak reference, null if it has been garbage collected
	 */
	@Override
	public V get() {
		return super.get();
	}

	/**
	 * @return the version if still alive, null if it has been released
	 */
	@Override
	public V getVersion() {
		return version;
	}

	/**
	 * Returns the previous node.
	 *
	 * @return the previous node
	 */
	@Override
	public VersionNode<V> getPrevious() {
		return previous;
	}

	public void setPrevious(VersionNode<V> previous) {
		this.previous = previous;
	}

	/**
	 * Only the strong reference is dropped; get() may still return the version until it is
	 * collected.
	 */
	public void releaseVersion() {
		this.version = null;
		this.historyNode.release();
	}

	@Override
	public void clear() {
		releaseVersion();
		// Clearing also releases the version, so the history node is always flagged as released
		// when the weak referent is gone.
		super.clear();
	}

	@Override
	public IHistoryNode getHistoryNode() {
		return this.historyNode;
	}

	@Override
	public String toString() {
		return "Version at epoch " + this.historyNode.getEpoch() + ": " + Objects.toString(get());
	}

	protected static class HistoryNode extends Object implements IHistoryNode {

		protected final IEpoch epoch;
		protected final String parentBranch;
		protected long releaseTimestamp = -1L;

		/**
		 * Constructs a {@link HistoryNode}.
		 *
		 * @param version The associated entity
		 * @param parentBranch The name of the parent branch (or branch that was created from)
		 */
		public HistoryNode(IVersion version, String parentBranch) {
			this.epoch = version.getEpoch();
			this.parentBranch = parentBranch;
		}

		@Override
		public String getBranch() {
			return getEpoch().getBranch();
		}

		@Override
		public String getParentBranch() {
			return this.parentBranch;
		}

		@Override
		public boolean isReleased() {
			return this.releaseTimestamp != -1L;
		}

		@Override
		public long getReleaseTimestamp() {
			return this.releaseTimestamp;
		}

		@Override
		public IEpoch getEpoch() {
			return this.epoch;
		}

		/**
		 * Flags this node as "released".
		 */
		protected void release() {
			// The release time is recorded only the first time; later calls keep the original
			// timestamp.
			if (!isReleased()) {
				this.releaseTimestamp = System.currentTimeMillis();
			}
		}

	}

}
