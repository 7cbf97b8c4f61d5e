package com.selsaren.multiversion.impl;

import com.selsaren.multiversion.ADefaultEpochPolicy;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochHistory;
import com.selsaren.multiversion.IHistoryNode;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.fwk.QuartetRuntimeException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of {@link ADefaultEpochPolicy}. Keeps a given number (1 by default) of epochs, and releases
 * every other epoch if needed. Released epochs can also be force-discarded after a given time.
 *
 */
public class KeepLastEpochPolicy extends ADefaultEpochPolicy {
    final static Logger LOGGER = Logger.getLogger(KeepLastEpochPolicy.class.getName());

    /**
     * How many epochs should be kept for every branch
     */
    protected int numberEpochsToKeep;

    /**
     * How much time should pass after a new epoch is committed before the other epoch can be released
     */
    protected long timeToKeepBeforeReleasing;

    /**
     * Minimum length of time that released epochs should be kept.
     */
    protected final long timeToKeepRealeasedEpochs;

    /**
     * By default, only one epoch is kept at all times, the latest
     */
    public KeepLastEpochPolicy() {
        // Long.MIN_VALUE as the minimum age makes the age test in shouldRelease always pass, so
        // only the epoch count decides; the same value turns force-discarding off, since
        // shouldForceDiscard requires a positive duration.
        this(1, Long.MIN_VALUE, Long.MIN_VALUE);
    }

    /**
     * Only one epoch is kept at all times, the latest.
     *
     * @param timeToKeepRealeasedEpochs
     *            Time after which a released epochs should be discarded. Set to a negative value to disable the
     *            discarding of released epochs.
     */
    public KeepLastEpochPolicy(long timeToKeepRealeasedEpochs) {
        // With Long.MIN_VALUE as the minimum age, an epoch is released as soon as it falls behind
        // the latest one.
        this(1, Long.MIN_VALUE, timeToKeepRealeasedEpochs);
    }

    /**
     * Rough constructor
     *
     * @param numberEpochsToKeep
     *            Number of epochs to keep, including the latest
     * @param timeToKeepBeforeReleasing
     *            time to keep before releasing epochs
     * @param timeToKeepReleasedEpochs
     *            Time after which a released epochs should be discarded. Set to a negative value to disable the
     *            discarding of released epochs
     */
    protected KeepLastEpochPolicy(int numberEpochsToKeep, long timeToKeepBeforeReleasing, long timeToKeepReleasedEpochs) {
        this.numberEpochsToKeep = numberEpochsToKeep;
        this.timeToKeepBeforeReleasing = timeToKeepBeforeReleasing;
        this.timeToKeepRealeasedEpochs = timeToKeepReleasedEpochs;
    }

    /**
     * Setup method : set the number of epochs that should be kept, including the latest
     *
     * @param epochToKeep
     *            the number of epochs that should be
     * @return this
     * @throws IllegalArgumentException
     *             if epochToKeep < 1
     */
    public KeepLastEpochPolicy setEpochsToKeep(int epochToKeep) throws IllegalArgumentException {
        if (epochToKeep < 1) {
            throw new IllegalArgumentException("Must keep at least one epoch.");
        }
        this.numberEpochsToKeep = epochToKeep;
        return this;
    }

    /**
     * Setup method : set the time an epoch should be kept, after commiting a new epoch
     *
     * @param timeToKeep
     *            of the kept epoch
     * @return this
     * @throws IllegalArgumentException
     *             if timeToKeep <= 0
     */
    public KeepLastEpochPolicy setTimeToKeep(long timeToKeep) throws IllegalArgumentException {
        // Zero and negative values are rejected here, though the constructors accept
        // Long.MIN_VALUE to turn the age check off.
        if (timeToKeep <= 0) {
            throw new IllegalArgumentException();
        }
        this.timeToKeepBeforeReleasing = timeToKeep;
        return this;
    }

    @Override
    public void onCommit(IEpoch epoch, IEpochHistory history) {
        // Tasks are keyed by branch and history, so at most one pending task per pair is tracked;
        // a commit on another branch of the same history gets its own task.
        ReleaseKey rk = new ReleaseKey(epoch.getBranch(), history);
        ReleaseTask rt = releaseTasks.get(rk);
        // When the pending task has not run yet, it takes the newer epoch in place of being
        // resubmitted, so a burst of commits collapses into one release pass using the latest
        // epoch.
        if (rt == null || !rt.tryUpdate(epoch)) {
            ReleaseTask newRt = new ReleaseTask(epoch, history);
            releaseTasks.put(rk, newRt);
            newRt.trySubmit();
        }
    }

    /**
     * Blocks until all the current tasks for the given {@link IEpochHistory} have finished.
     */
    protected void awaitRelease(String branch, IEpochHistory history, int timeout, TimeUnit unit)
            throws InterruptedException {
        ReleaseTask rt = releaseTasks.get(new ReleaseKey(branch, history));
        if (rt != null) {
            try {
                // Only the task currently in the map is awaited; a continuation created after this
                // lookup is not waited for.
                rt.get(timeout, unit);
            } catch (ExecutionException | TimeoutException e) {
                throw new QuartetRuntimeException("Failed to wait for task " + rt, e);
            }
        }
    }

    /**
     * Return true if epoch should be released, given the currentEpoch for the same branch.
     */
    protected boolean shouldRelease(IEpoch epoch, IEpoch referenceEpoch) {
        // Previous Epochs: keep last N
        return referenceEpoch.getId() - epoch.getId() >= numberEpochsToKeep
                // and only if old enough
                && referenceEpoch.getTimestamp() - epoch.getTimestamp() >= timeToKeepBeforeReleasing;
    }

    /**
     * Returns true if the given history node should be discarded, now that referenceEpoch is being committed.
     */
    protected boolean shouldForceDiscard(IHistoryNode historyNode, IEpoch referenceEpoch) {
        // A zero or negative duration disables discarding; exec also checks this so it skips the
        // history walk entirely.
        return (timeToKeepRealeasedEpochs > 0) // we really want to discard released Epochs
                && referenceEpoch.getTimestamp() - historyNode.getReleaseTimestamp()
                        >= timeToKeepRealeasedEpochs;
    }

    public KeepLastEpochPolicy setInvokeInterval(long invokeInterval) {
        this.invokeInterval = invokeInterval;
        return this;
    }

    public KeepLastEpochPolicy setDiscardAtCommit(boolean doDiscard) {
        this.discardAtCommit = doDiscard;
        return this;
    }

    public KeepLastEpochPolicy setDiscardTriggeredByGc(boolean doDiscard) {
        this.discardTriggeredByGc = doDiscard;
        return this;
    }

    /**
     * A protected map of release tasks indexed by their branch and history.
     */
    protected final ConcurrentMap<ReleaseKey, ReleaseTask> releaseTasks = new ConcurrentHashMap<>();

    /**
     * One release pass over a history for one branch; the lock serialises tryUpdate against exec
     * so the epoch cannot change while a pass is running.
     */
    protected class ReleaseTask extends ForkJoinTask<Void> {
        private static final long serialVersionUID = 555L;

        protected final IEpochHistory history;
        protected IEpoch currentEpoch;
        protected final ReentrantLock lock = new ReentrantLock();

        protected Throwable thrownDuringExec = null;
        /** Continuation task when a new epoch is commited. */
        protected volatile ReleaseTask next;

        protected final AtomicBoolean hasBeenSubmitted = new AtomicBoolean(false);
        protected final AtomicBoolean hasRun = new AtomicBoolean(false);

        public ReleaseTask(IEpoch currentEpoch, IEpochHistory history) {
            super();
            this.history = history;
            this.currentEpoch = currentEpoch;
        }

        /**
         * Returns true when the commit is taken care of, either by updating this task or by
         * chaining a continuation; it throws if an earlier pass of this task failed.
         */
        public boolean tryUpdate(IEpoch currentEpoch) {
            // the epoch has not been released yet? Update its content
            if (lock.tryLock()) {
                try {
                    assert this.currentEpoch.getBranch().equals(currentEpoch.getBranch()) :
                        "The two epochs should be on the same branch: was " + this.currentEpoch.getBranch()
                            + " and " + currentEpoch.getBranch();
                    // Checked under the lock because exec sets hasRun before releasing it; once it
                    // is true, changing currentEpoch would have no effect.
                    if (!hasRun()) {
                        checkCanUpdate();
                        this.currentEpoch = currentEpoch;
                        return true;
                    }
                } finally {
                    lock.unlock();
                }
            }

            checkCanUpdate();

            // the task has already been executed, creates a new one.
            // As this is a continuation, this should never happen.
            if (next != null) {
                assert false : "This code path should never happen. " + next;
                return next.tryUpdate(currentEpoch);
            }
            ReleaseKey rk = new ReleaseKey(currentEpoch.getBranch(), history);
            ReleaseTask newRt = new ReleaseTask(currentEpoch, history);
            next = newRt;
            releaseTasks.put(rk, newRt);
            // If this task is still running, exec submits the continuation when it finishes; if it
            // already finished, nobody else will, so it is submitted here.
            if(hasRun()) {
                // If we created a new task in reaction to a task finishing class,
                // we should submit the new task.
                newRt.trySubmit();
            }
            return true;
        }

        protected boolean hasRun() {
            return hasRun.get();
        }

        protected boolean trySubmit() {
            // The flag makes submission happen at most once, because both tryUpdate and the end of
            // exec may try to submit the same continuation.
            if(hasBeenSubmitted.compareAndSet(false, true)) {
                QFSPools.commonPool().submit(this);
                return true;
            }
            // Do nothing
            return false;
        }

        protected void checkCanUpdate() {
            if (thrownDuringExec != null) {
                throw new QuartetRuntimeException("An exception occured during the release or discard of epoch "
                    + currentEpoch + " for the version history of " + history, thrownDuringExec);
            }
        }

        @Override
        public Void getRawResult() {
            return null;
        }

        @Override
        protected void setRawResult(Void value) {
            // This task has no result; the pool is expected to call this only with null, and any
            // call throws.
            throw new QuartetRuntimeException("Trying to set a result, while this task returns void");
        }

        @Override
        protected boolean exec() {
            lock.lock();
            try {
                // Update the history
                history.releaseEpochs(currentEpoch.getBranch(),
                        // the criterion for releasing
                        (historyNode) -> shouldRelease(historyNode.getEpoch(), currentEpoch));
                if(timeToKeepRealeasedEpochs > 0) {
                    history.forceDiscardEpochs(
                            (historyNode) -> shouldForceDiscard(
                                    historyNode,
                                    currentEpoch));// Should this epoch be discarded?
                }
                // Remove the task
                releaseTasks.remove(new ReleaseKey(currentEpoch.getBranch(), history), this);
            } catch (Throwable t) {
                LOGGER.log(Level.SEVERE, "An exception occured during the release or discard of epoch " + currentEpoch
                        + " for the version history of " + history, t);
                // The failure is kept so that the next commit, through checkCanUpdate, reports it
                // to the caller instead of only logging it.
                thrownDuringExec = t;
                throw t;
            } finally {
                // Set in finally so that a failed pass also counts as run and later updates chain
                // a continuation instead of changing this task.
                hasRun.compareAndSet(false, true);
                lock.unlock();
                // Trigger the next release task without an explicit join, also after a failed pass
                if (next != null) {
                    next.trySubmit();
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return "ReleaseTask [history=" + history + ", currentEpoch=" + currentEpoch + ", lock=" + lock
                    + ", thrownDuringExec=" + thrownDuringExec + ", hasBeenSubmitted="
                    + hasBeenSubmitted + ", hasRun=" + hasRun + ", identityHashCode="
                    + System.identityHashCode(this) + ", next=" + next + "]";
        }
    }

    /**
     * A key to put release tasks in a map.
     *
     */
    protected static class ReleaseKey {
        protected final String branch;
        protected final IEpochHistory history;

        public ReleaseKey(String branch, IEpochHistory history) {
            super();
            this.branch = branch;
            this.history = history;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((branch == null) ? 0 : branch.hashCode());
            result = prime * result + ((history == null) ? 0 : history.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ReleaseKey other = (ReleaseKey) obj;
            if (branch == null) {
                if (other.branch != null) {
                    return false;
                }
            } else if (!branch.equals(other.branch)) {
                return false;
            }
            if (history == null) {
                if (other.history != null) {
                    return false;
                }
            } else if (!history.equals(other.history)) {
                return false;
            }
            return true;
        }
    }
}
