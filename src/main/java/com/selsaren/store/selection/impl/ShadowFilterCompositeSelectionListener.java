/*
 * Passes selection events on to a delegate, except those of shadow transactions when it is not
 * shadow-aware. transactionStarted decides once per transaction, from the transaction information
 * and the shadow-aware flag, whether to proceed. Every later event of that transaction, including
 * its commit or rollback, is forwarded only if that decision allowed it.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ICompositeSelectionListener;
import com.selsaren.store.transaction.ITransactionInformation;

import java.util.List;

/**
 * {@link ICompositeSelectionListener} that should be put in the chain where shadow transactions should be filtered.
 *
 */
class ShadowFilterCompositeSelectionListener extends DelegateCompositeSelectionListener {

    /**
     * Decision for the current transaction; starts true so events before any transaction start are
     * forwarded, and volatile so a decision made on one thread is seen on others.
     */
    protected volatile boolean proceed = true;

    /**
     * Constructor.
     *
     * @param delegate the listener receiving the events that are not filtered out
     * @param isShadowAware Whether the delegate should be notified of events coming from a shadow transaction. False
     *        to filter those out.
     */
    public ShadowFilterCompositeSelectionListener(ICompositeSelectionListener delegate, boolean isShadowAware) {
        super(delegate, isShadowAware);
    }

    @Override
    public void transactionStarted(IDatastoreVersion version, ITransactionInformation info) {
        // A non-shadow transaction always proceeds, a shadow one only if the filter is
        // shadow-aware; e.g. a shadow transaction with isShadowAware false gives proceed false and
        // the whole transaction is swallowed.
        this.proceed = !info.isShadow() || this.isShadowAware();
        if (this.proceed) {
            this.delegate.transactionStarted(version, info);
        }
    }

    @Override
    public void transactionCommitted(IDatastoreVersion datastoreVersion) {
        // The flag keeps its value through commit and rollback, so it holds until the next
        // transactionStarted.
        if (this.proceed) {
            	this.proceed = true;
                this.delegate.transactionCommitted(datastoreVersion);
        }
    }

    @Override
    public void transactionRolledBack() {
        if (this.proceed) {
            	this.proceed = true;
                this.delegate.transactionRolledBack();
        }
    }

    @Override
    public void recordsAdded(int sectionId, int partitionId, IRecordBlock<IRecordReader> records) {
        if (this.proceed) {
                this.delegate.recordsAdded(sectionId, partitionId, records);
        }
    }

    @Override
    public void recordsDeleted(int selectionId, int partitionId, IRecordBlock<IRecordReader> records) {
        if (this.proceed) {
                this.delegate.recordsDeleted(selectionId, partitionId, records);
        }
    }

    @Override
    public void recordsUpdated(int selectionId, int partitionId, IRecordBlock<IRecordReader> oldValues,
            IRecordBlock<IRecordReader> newValues) {
        if (this.proceed) {
                this.delegate.recordsUpdated(selectionId, partitionId, oldValues, newValues);
        }
    }

    @Override
    public void partitionDropped(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<IRecordReader> records) {
        if (this.proceed) {
                this.delegate.partitionDropped(selectionId, partitionId, valuesByField, records);
        }
    }

    /**
     * Prints the filter's state along with the inherited clearable and shadow-aware flags.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(this.getClass().getName());
        b.append(" [proceed=");
        b.append(this.proceed);
        b.append(", delegate=");
        b.append(this.delegate);
        b.append(", isClearable=");
        b.append(this.isClearable);
        b.append(", isShadowAware=");
        b.append(this.isShadowAware);
        b.append("]");
        return b.toString();
    }
}
