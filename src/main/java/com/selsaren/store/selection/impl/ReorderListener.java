/*
 * Buffers selection events for a listener while a fast-forward query replays the past, then hands
 * them on in order and switches to passing events straight through. Each event becomes an Update
 * in a per-transaction queue; a rollback discards that queue, and a commit moves it into
 * allUpdates unless its epoch is at or below the fast-forward epoch. The listener from
 * getFastForwardQueryListener feeds replayed results directly to the delegate and, on seeing the
 * commit of that epoch, calls fastForwardFinished, which starts draining allUpdates. The next live
 * commit after that takes over the drain under the same lock, empties the queue and clears
 * storeUpdates, after which every call goes straight to the delegate.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IClearableCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.selection.IReorderListener;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link ICompositeSelectionListener} aware {@link IReorderListener}.
 *
 */
public class ReorderListener implements IReorderListener {

    protected static final Logger LOGGER = MessagesDatastore.getLogger(ReorderListener.class);

    protected final ICompositeSelectionListener delegate;
    /**
     * Events of the transaction in progress, emptied on every commit and rollback.
     */
    protected final Collection<Update> updatesForCurrentEpoch;
    /**
     * Committed events waiting to be forwarded, in commit order; a concurrent queue because
     * fastForwardFinished may poll it while a commit adds to it.
     */
    protected final Queue<Update> allUpdates;
    protected volatile boolean fastForwardFinished = false;
    /**
     * Raised by a commit before it takes this object's monitor, telling a running fast-forward
     * flush to stop; the object itself is the lock both drains share.
     */
    protected volatile AtomicBoolean syncingInCommit = new AtomicBoolean(false);
    /**
     * True until the first commit after the fast forward has finished drains the backlog; while
     * true, events are queued instead of forwarded.
     */
    protected boolean storeUpdates = true;
    /**
     * Epoch the fast forward replays up to; -1 until getFastForwardQueryListener sets it.
     */
    protected volatile long fastForwardEpoch = -1;
    protected final IVersionHistory<IDatastoreSchemaVersion> versionHistory;

    /**
     * Constructor
     *
     * @param delegate listener the updates are forwarded to.
     * @param versionHistory the version history passed to the stored transaction start updates.
     */
    public ReorderListener(ICompositeSelectionListener delegate, IVersionHistory<IDatastoreSchemaVersion> versionHistory) {
        this.delegate = delegate;
        this.updatesForCurrentEpoch = new ConcurrentLinkedQueue<Update>();
        this.allUpdates = new ConcurrentLinkedQueue<Update>();
        this.versionHistory = versionHistory;
    }

    @Override
    public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
        if (storeUpdates) {
            this.updatesForCurrentEpoch.add(new Update.TransactionStartedUpdate(version, info, this.versionHistory));
        } else {
            delegate.transactionStarted(version, info);
        }
    }

    @Override
    public void transactionRolledBack() {
        if (storeUpdates) {
            // Dropping the transaction's buffered events means a rolled-back transaction leaves
            // nothing in allUpdates.
            this.updatesForCurrentEpoch.clear();
        } else {
            delegate.transactionRolledBack();
        }
    }

    @Override
    public void transactionCommitted(IDatastoreVersion datastoreVersion) {
        if (!storeUpdates) {
            delegate.transactionCommitted(datastoreVersion);
        } else {
            // The commit is queued after its events so the delegate later sees start, changes and
            // commit in that order.
            this.updatesForCurrentEpoch.add(new Update.TransactionCommittedUpdate(datastoreVersion));

            // Only commits newer than the fast-forward epoch are kept, older ones being left to
            // the fast-forward results; e.g. with fastForwardEpoch 10 a commit in epoch 10 is
            // dropped and one in epoch 11 kept, and while the value is still -1 any epoch above -1
            // is kept.
            if (datastoreVersion.getSchema().getEpochId() > this.fastForwardEpoch) {
                this.allUpdates.addAll(this.updatesForCurrentEpoch);
            }

            this.updatesForCurrentEpoch.clear();

            // Before fastForwardFinished has run, a commit only buffers; the first commit after it
            // performs the final drain.
            if (fastForwardFinished) {
                // Raised before taking the lock so a flush running in fastForwardFinished stops at
                // its next poll and releases the lock to this drain.
                syncingInCommit.set(true);

                synchronized (syncingInCommit) {
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.log(Level.FINER, "Synchronizing the listener, " + this.allUpdates.size() + " updates to forward from " + this);
                    }

                    try {
                        // Forwards what the fast-forward flush left plus this commit's events, in
                        // queue order.
                        for (Update u; (u = this.allUpdates.poll()) != null;) {
                            u.forward(delegate);
                        }

                        // Any update still queued after the drain breaks the rule that no events
                        // arrive while a commit is forwarding, and is reported as an
                        // IllegalStateException.
                        if (!this.allUpdates.isEmpty()) {
                            throw new IllegalStateException(
                                "The queue should not have received any updates while we are committing. Was: " + this.allUpdates + " in " + this);
                        }

                        if (LOGGER.isLoggable(Level.FINER)) {
                            LOGGER
                                .log(Level.FINER, "All updates have been successfully forwarded to the listener " + delegate + " by " + this);
                        }
                    } finally {
                        // Direct mode is switched on even if forwarding threw, and leftover
                        // updates are discarded, so the listener never goes back to buffering.
                        storeUpdates = false;
                        while (this.allUpdates.poll() != null) {
                            // the queue should be cleared at this time
                        }
                    }
                }
            }
        }

    }

    /**
     * Called by the fast-forward query listener once the commit of the fast-forward epoch arrives.
     * If no commit has claimed the drain yet, it flushes allUpdates under the shared lock,
     * checking syncingInCommit before each poll so a concurrent commit can take over and forward
     * what is left. It does not clear storeUpdates, so buffering continues until the next live
     * commit.
     */
    protected void fastForwardFinished() {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.log(Level.FINER, "Fast forward finished for listener " + this.delegate);
        }

        // Set first so any commit arriving from now on drains the queue itself.
        this.fastForwardFinished = true;

        if (!syncingInCommit.get()) {
            synchronized (syncingInCommit) {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.log(Level.FINER,
                        "Flushing " + this.allUpdates.size() + " updates accumulated during the fastforward in " + this);
                }

                // start a loop flushing the updates to the base listener
                for (Update u; !syncingInCommit.get() && (u = this.allUpdates.poll()) != null;) {
                    u.forward(delegate);
                }

                if (LOGGER.isLoggable(Level.FINER)) {
                    if (syncingInCommit.get()) {
                        LOGGER.log(Level.FINER,
                            "Stopped flushing the updates in a the fastforward thread, because we encountered a commit. "
                                + this.allUpdates.size() + " updates remain in " + this);
                    } else {
                        LOGGER.log(Level.FINER, "Finished syncing all updates after fastforward from listener " + " " + this);
                    }
                }
            }
        }
    }

    @Override
    public IClearableCompositeSelectionListener getFastForwardQueryListener(final long fastForwardEpoch) {
        // Recorded before the query starts, so live commits of this epoch or older are dropped
        // from then on.
        this.fastForwardEpoch = fastForwardEpoch;

        return new DelegateCompositeSelectionListener(this.delegate) {
            @Override
            public void transactionCommitted(IDatastoreVersion dv) {
                super.transactionCommitted(dv);

                // The replay's commit in exactly the requested epoch marks the end of the fast
                // forward; commits in other epochs only pass through.
                if (dv.getSchema().getEpochId() == fastForwardEpoch) {
                    ReorderListener.this.fastForwardFinished();
                }
            }
        };
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selsaren.store.selection.ICompositeSelectionListener#recordsAdded(int, int, com.selsaren.store.record.IRecordBlock)
     */
    @Override
    public void recordsAdded(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
        if (this.storeUpdates) {
            // The block is kept past this call and forwarded later, so it is marked immutable
            // before being queued; the other record events do the same.
            records.markImmutable();
            this.updatesForCurrentEpoch.add(new Update.RecordAddedUpdate(selectionId, records, partitionId));
        } else {
            delegate.recordsAdded(selectionId, partitionId, records);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selsaren.store.selection.ICompositeSelectionListener#recordsDeleted(int, int, com.selsaren.store.record.IRecordBlock)
     */
    @Override
    public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
        if (this.storeUpdates) {
            records.markImmutable();
            this.updatesForCurrentEpoch.add(new Update.RecordDeletedUpdate(selectionId, records, partitionId));
        } else {
            delegate.recordsDeleted(selectionId, partitionId, records);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.selsaren.store.selection.ICompositeSelectionListener#recordsUpdated(int, int, com.selsaren.store.record.IRecordBlock,
     * com.selsaren.store.record.IRecordBlock)
     */
    @Override
    public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues,
            IRecordBlock<IRecordReader> newValues) {

        if (this.storeUpdates) {
            oldValues.markImmutable();
            newValues.markImmutable();

            this.updatesForCurrentEpoch.add(new Update.RecordUpdatedUpdate(selectionId, partitionId, oldValues, newValues));
        } else {
            delegate.recordsUpdated(selectionId, partitionId, oldValues, newValues);
        }
    }

    @Override
    public void partitionDropped(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
        if (this.storeUpdates) {
            records.markImmutable();
            this.updatesForCurrentEpoch.add(new Update.PartitionDropUpdate(selectionId, partitionId, valuesByField, records));
        } else {
            delegate.partitionDropped(selectionId, partitionId, valuesByField, records);
        }
    }

    @Override
    public void cleared(int selectionId) {
        if (storeUpdates) {
            this.updatesForCurrentEpoch.add(new Update.ClearedUpdate(selectionId));
        } else {
            // Direct mode can only clear a delegate that is clearable and says so, otherwise it
            // throws UnsupportedOperationException; in buffering mode the clear is queued without
            // this check.
            if ((this.delegate instanceof IClearableCompositeSelectionListener) &&
                    ((IClearableCompositeSelectionListener) this.delegate).isClearable()) {
                ((IClearableCompositeSelectionListener) this.delegate).cleared(selectionId);
            } else {
                throw new UnsupportedOperationException("Delegate " + this.delegate + " cannot be cleared.");
            }
        }
    }

    @Override
    public ICompositeSelectionListener getDelegate() {
        return this.delegate;
    }

    @Override
    public boolean isClearable() {
        // Reports clearable whatever the delegate is; the delegate is checked only when a clear is
        // forwarded directly.
        return true;
    }

    @Override
    public boolean isShadowAware() {
        return true;
    }

    @Override
    public String toString() {
        return "ReorderListener [delegate=" + this.delegate + ", updatesForCurrentEpoch size="
                + (this.updatesForCurrentEpoch == null ? 0 : this.updatesForCurrentEpoch.size()) + ", allUpdates size="
                + (this.allUpdates == null ? 0 : this.allUpdates.size()) + ", fastForwardFinished=" + this.fastForwardFinished
                + ", storeUpdates=" + this.storeUpdates + ", fastForwardEpoch=" + this.fastForwardEpoch + ", syncingInCommit="
                + this.syncingInCommit + "]";
    }
}
